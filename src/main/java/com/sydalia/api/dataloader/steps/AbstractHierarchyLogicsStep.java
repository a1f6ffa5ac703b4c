/*
 * Runs subclass logic on each record together with its nearest ancestor among earlier records.
 * Every processed record is pushed onto a stack. The parent is found by scanning from the newest
 * entry, comparing the entry's ancestorLookupField value with the record's lookParentByField value
 * and discarding entries that do not match. The stack is the only state written on serialization.
 * doReload replaces it with the copy saved by the transaction manager, first re-attaching those
 * records to this step's dataRecord.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.topic.ReloadTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class AbstractHierarchyLogicsStep extends TransactiveStep implements ReloadTopicInterface, Persistentable
{
	public transient String lookParentByField;
	public transient String ancestorLookupField;
	public transient Record dataRecord;
	
	/**
	 * Candidate ancestors, oldest first; the last entry is the most recent record still in the
	 * chain.
	 */
	protected LinkedList<Record> hierarchyStack = new LinkedList<Record>();

	@Override
	public void init(Conf conf)
	{
		super.init(conf);
		dataRecord = (Record)InstanceFactory.newInstance(conf.getConf("data-record"));
	}

	public StepStatus doStep(Record record, Collection<Record> outputRecords) throws StepException
	{
		Record parentRecord = null;
		
		// With an empty stack the record has no candidate parent, so doLogic receives null.
		if (hierarchyStack.isEmpty()==false)
		{
			parentRecord = lookupParentRecord(record);
		}

		doLogic(record, parentRecord); //logic is implemented by subclasses

		outputRecords.add(record);

		// Add the current record to the stack since it might be the ancestor of later records.
		hierarchyStack.add(record);

		return StepStatus.OK;

	}

	/**
	 * Example: with the stack holding A (key 1) then B (key 2), a record whose parent value is 1
	 * pops B, matches A and returns A, leaving the stack as just A until the caller pushes the
	 * record.
	 */
	protected Record lookupParentRecord(Record obj)
	{
		Record parentRecord = null;

		while (parentRecord ==null)
		{

			// If we exhausted our search, there is no parent for this obj.
			if (hierarchyStack.isEmpty())
			{
				return null;
			}
			
			Record tmp = hierarchyStack.getLast();
			if ( tmp.getFieldValue(ancestorLookupField).equals(obj.getFieldValue(lookParentByField)) )
			{				
				parentRecord = tmp;
			}
			else
			{
				// Discarded entries are gone for good, so a record whose parent is never found
				// empties the whole stack.
				hierarchyStack.removeLast();
			}
		}		
		
		return parentRecord;
	}
	
	protected abstract void doLogic(Record task, Record parentRecord) throws StepException;
	
	////////////////////////// serializable related methods
	private void writeObject(ObjectOutputStream out) throws IOException 
	{
		// write the hierarchy stack
		UnsharedObjectsSerializor.writeList(hierarchyStack,out); 
	}
	
	//read object from the stream
	 private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	 {       
		 // A fresh list is needed because field initializers do not run when a serializable object
		 // is read back.
		 hierarchyStack = new LinkedList<Record>(); 
		 UnsharedObjectsSerializor.readList(hierarchyStack , in);
		 
	 } 
	 ////////////////////////// persistent related methods
	 public boolean isPersistent()
	 {
		 // Both construction and readObject assign the stack, so this returns true in both cases.
		 if (hierarchyStack != null)
		 {
			return true; 
		 }
		 return false;
	 }

	 public void setPersistent(Object obj)
	 {

		 // Rebinds each record from the other instance's stack to this instance's dataRecord,
		 // which is transient and set only by init, so init must run first.
		 AbstractHierarchyLogicsStep hierarchyLogicsStep = (AbstractHierarchyLogicsStep) obj;
		 Iterator<Record> iter = hierarchyLogicsStep.hierarchyStack.iterator();
		 
		 Record entry;
		 while (iter.hasNext()) 
		 {
			entry= iter.next();
			entry.setPersistent(dataRecord);
		 }

	 }
	 ////////////////////////// ReloadTopicInterface methods
	 
	 public void doReload() throws TopicException
	 { 
	    	AbstractHierarchyLogicsStep reloadedObj;

	    	try
			{
				// A null load means nothing was saved, and the current stack is kept.
				Object obj = tranManager.load(this); 
				if(obj==null)
				{
					return;
				}
	    		reloadedObj =  (AbstractHierarchyLogicsStep) obj;
			}
			catch (TransLoadException tle)
			{
				throw new TopicException(tle);
			}
			
	    	// The records are rebound before the stack is swapped in, so the stack never holds
	    	// records that have not been rebound.
	    	this.setPersistent(reloadedObj); //restores the records loaded from the transactional manager
	    	this.hierarchyStack = reloadedObj.hierarchyStack;
	 }
}
