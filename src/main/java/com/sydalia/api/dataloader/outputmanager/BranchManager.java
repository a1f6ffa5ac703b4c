/*
 * Groups records into branches and drives a prepare, commit and rollback cycle over them. Each
 * distinct key record, under the configured comparator, gets its own branch, made on first use
 * from a prototype branch. addRecord routes records into branches. isReadyForExport and doPrepare
 * look at the record-count limit and each branch's readiness. doCommit commits ready branches and
 * drops them from the map. Serialization writes only the branch map: readObject parks the entries
 * in tempMap, and setPersistent must follow to restore the transient comparator, prototype and
 * limits and rebuild the sorted map.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.infra.transaction.transactionimp.OpenFileDebugable;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class BranchManager implements Configurable,Persistentable,OpenFileDebugable {


	private static final long serialVersionUID = 9071684519779001360L;

	// orders the branch key records
	protected transient RecordComparator src;
	
	// static branch factory (prototype)
	protected transient Branch m_branch;
	
	// keeps branches
	protected transient TreeMap<Record,Branch> branchHolder;
	
	/**
	 * Filled only by readObject and consumed by setPersistent; between the two, branchHolder is
	 * null.
	 */
	protected transient Map<Object,Object> tempMap;
	
	/**
	 * Long.MAX_VALUE, the default, turns the overflow check off entirely.
	 */
	protected transient long amountLimit;
	/**
	 * Fraction of records to keep when the limit is exceeded; the remainder is force-committed,
	 * oldest branches first.
	 */
	protected transient double percentLimit;
	
	public void init(Conf conf)
	{
		src = (RecordComparator) InstanceFactory.newInstance(conf.getConf("comparator"));
		m_branch = (Branch) InstanceFactory.newInstance(conf.getConf("branch"));
		
		
		amountLimit = conf.getLong("record-amount-limit", Long.MAX_VALUE);
		percentLimit = conf.getDouble("lower-bound-percentage-from-limit", 0.8);
		
		// Lookups go through the comparator, so two key records that compare as 0 share one branch
		// even if they are different objects.
		branchHolder = new TreeMap<Record, Branch>(src);
	}
	
	
	protected Branch getBranch(Record rec)
	{
		Branch branch = branchHolder.get(rec);
		
		if (branch == null)
		{
			// create new branch
			branch = m_branch.createNew();
			// The subclass hook runs before the branch becomes visible in branchHolder.
			updateAddedBranch(rec, branch);
			branchHolder.put(rec, branch);
		}
		
		return branch;
	}
	
	protected void updateAddedBranch(Record rec, Branch branch)
	{
		// default does nothing
	}
	
	
	public void addRecord(Record rec)
	{
		Branch branch = getBranch(rec);
		branch.addRecord(rec);
	}
	
	
	public void addRecord(Record inputRec, Record outputRec)
	{
		Branch branch = getBranch(outputRec);
		branch.addRecord(inputRec, outputRec);
	}

	
	public int getRecordCount()
	{
		// Sums the live count of every branch, including branches already marked ready but not yet
		// committed.
		Iterator<Branch> iter = branchHolder.values().iterator();
		int recordCount = 0 ;
		
		while (iter.hasNext())
		{
			recordCount += iter.next().getRecordCount();
		}
		
		return recordCount;
	}
	
	public int getNumberOfBranches()
	{
		return branchHolder.size();
	}
	
	/**
	 * True after init or setPersistent; false after readObject alone, because branchHolder is
	 * transient and has not been rebuilt yet.
	 */
	public boolean isPersistent() {
		if(branchHolder!=null)
			return true;
		return false;
	}

	/**
	 * Sorts a snapshot of the branches by ascending last update time, so the least recently
	 * updated branch comes first; handleAmountOverflow depends on this order.
	 */
	public Iterator<Object> getBranchOrderedByTime()
	{
		Object[] allBranches = branchHolder.values().toArray();
		
		Arrays.sort(allBranches, new Comparator<Object>()
		{
			/* (non-Javadoc)
			 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
			 */
			public int compare(Object o1, Object o2)
			{
				long lastUpdate1 = ((Branch)o1).getLastUpdateTime();
				long lastUpdate2 = ((Branch)o2).getLastUpdateTime();
				
				return Long.compare(lastUpdate1, lastUpdate2);
			}

			public boolean equals(Object obj) {
				return false;
			}

			public int hashCode() {
				return super.hashCode();
			}
			
		});

		return Arrays.asList(allBranches).iterator();
	}


	public void setPersistent(Object obj) {
		// The configuration fields are transient, so they are copied from the manager held by the
		// persistent object rather than read from the stream.
		PersistentObject spo = (PersistentObject) obj;
		BranchManager sbm =spo.getBranchManager();
		Record record = spo.getRecord();
		
		src = sbm.src;
		m_branch = sbm.m_branch;
		amountLimit = sbm.amountLimit;
		percentLimit = sbm.percentLimit;
		// The restored prototype is handed back to the persistent object, so the branches restored
		// below can pick it up in their own setPersistent.
		spo.setBranch(m_branch);
		
		branchHolder = new TreeMap<Record, Branch>(src);
		
		Branch curBranch = null;
		Record curRecord = null;
		
		// Requires a preceding readObject; every entry it loaded is filtered and re-keyed under
		// the restored comparator.
		Iterator<Entry<Object, Object>> entryIter = tempMap.entrySet().iterator();
		Entry<Object, Object> entry = null;
		
		while (entryIter.hasNext())
		{
			entry = entryIter.next();
			
			curBranch = (Branch)entry.getValue();
			
			// Invalid branches and branches that already report persistent are skipped, so they
			// are not carried into the rebuilt map.
			if (curBranch.isValid())
			{	
//				 don't reload current branch
				if (!curBranch.isPersistent())
				{			
					curRecord = (Record)entry.getKey();
					// Each key record is re-linked to the shared record from the persistent object
					// before it is used as a TreeMap key.
					curRecord.setPersistent(record);
					curBranch.setPersistent(spo);
					updateAddedBranch(curRecord, curBranch);
					branchHolder.put(curRecord, curBranch);
				}
			}
		}
		
		tempMap = null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// Only the map is written; comparator, prototype and limits are transient and come back
		// through setPersistent.
		UnsharedObjectsSerializor.writeMap(branchHolder, out);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		tempMap = new HashMap<Object, Object>();
		UnsharedObjectsSerializor.readMap(tempMap, in);
	}
	
	public boolean isReadyForExport(long time)
	{
		boolean res =false;

		// A record-count overflow makes the manager ready regardless of any branch's own state.
		if (isSizeOverflow())
		{
			return true;
		}

		Iterator<Branch> branchIterator =  branchHolder.values().iterator();
		
		// Stops at the first branch that reports ready for the given time.
		while (!res && branchIterator.hasNext())
		{
			res = branchIterator.next().isReadyToCommit(new Long(time));
		}
		return res;		
	}

	protected boolean isSizeOverflow()
	{

		// The check is strict: with a limit of 1000, 1001 records overflow and 1000 do not.
		if ((amountLimit != Long.MAX_VALUE) && (getRecordCount() > amountLimit))
		{
			return true;
		}
		
		return false;
	}
	
	
	public void doPrepare(Object obj) throws TopicException
	{
		if (isSizeOverflow())
		{
			// Oldest branches are force-committed first, so the loop below already sees them as
			// ready and does not calculate a commit for them.
			handleAmountOverflow(); 
		}
		
		// calc commit for un-ready branches and prepare branches
		Iterator<Entry<Record,Branch>> branchIterator  = branchHolder.entrySet().iterator();
		Record key = null;
		Branch currBranch = null;
		Entry<Record,Branch> entry = null;
		
		while (branchIterator.hasNext())
		{
			entry = branchIterator.next();
			key = entry.getKey();
			currBranch = entry.getValue();
			
			// Only branches that are not already ready get their commit calculated; a ready branch
			// keeps its earlier decision.
			if (!currBranch.isReadyToCommit())
			{
				currBranch.calcCommit(obj);
			}
			
			// filter for deleted branch
			if (!filterBranch(key))
			{
				currBranch.doPrepare();
			}
		}

		
		// post prepare branches
		branchIterator  = branchHolder.entrySet().iterator();

		while (branchIterator.hasNext())
		{
			entry = branchIterator.next();
			key = entry.getKey();
			currBranch = entry.getValue();
			
			// filter for deleted branch
			if (!filterBranch(key))
			{
				currBranch.doPostPrepare();
			}
		}
				
	}
	
	
	protected void handleAmountOverflow()
	{
		// Whole branches are dropped, so the count can exceed the target. With percentLimit 0.75
		// and 1000 records, amountToDrop is (int)(0.25*1000) = 250. For oldest-first branches of
		// 100, 120 and 90 records, drop reaches 220 after two branches and 310 after the third,
		// and the loop then stops.
		int amountToDrop = (int) ((1 - percentLimit) * getRecordCount());
		int drop = 0;
		Branch branch = null;

		Iterator<Object> oldBranches = getBranchOrderedByTime();
		
		while (oldBranches.hasNext() && drop < amountToDrop)
		{
			branch = (Branch)oldBranches.next();
			drop += branch.getRecordCount();
			branch.forceCommit();
		}
	}

	
	public void doRollback() throws TopicException
	{
		// Every branch is rolled back, and none is removed from the map.
		Iterator<Branch> branchIterator  = branchHolder.values().iterator();
		Branch currBranch = null;

		while (branchIterator.hasNext())
		{
			currBranch = branchIterator.next();
			currBranch.doRollback();
		}
	}

	
	public void doCommit() throws TopicException
	{
		// Keys are collected first and removed after the loop, because removing from the TreeMap
		// while iterating its entry set would break the iterator.
		ArrayList<Record> safeList = new ArrayList<Record>();
		Iterator<Entry<Record,Branch>> entryIter  = branchHolder.entrySet().iterator();
		Record key = null;
		Branch currBranch = null;
		
		while (entryIter.hasNext())
		{
			Entry<Record,Branch> entry = entryIter.next();
			key = entry.getKey();
			currBranch = entry.getValue();

			if (currBranch.isReadyToCommit())
			{
				// A filtered branch is not committed, but it is still removed from the map along
				// with the committed ones.
				if (!filterBranch(key))			
				{
					currBranch.doCommit();
				}

				// mark for removal
				safeList.add(key);
			}
		}
		
		// remove committed branches
		while (safeList.size() > 0)
		{
			branchHolder.remove(safeList.remove(0));
		}
	}
	
	/**
	 * Filter branch to be removed
	 * @param keyRecord
	 * @return true if branch is to be removed.
	 */
	protected boolean filterBranch(Record keyRecord)
	{
		// By default every branch is kept; subclasses override this to skip prepare and commit for
		// chosen keys.
		return false;
	}

	
	public void doMaintenance(Object obj) throws TopicException
	{
		// Maintenance is delegated only to the prototype branch, not to each live branch.
		m_branch.doMaintenance(obj);
	}

	/**
	 * Writes an XML-like text dump that includes only branches not ready to commit; each key is
	 * written through its toString.
	 */
	public void write(FileOutputStream fileOutputStream) throws IOException 
	{
        Iterator<Entry<Record,Branch>> entryIter  = branchHolder.entrySet().iterator();
        Record key = null;
        fileOutputStream.write("<BranchManager>\n".getBytes());
        while (entryIter.hasNext())
        {
            Entry<Record,Branch> entry = entryIter.next();
            key = entry.getKey();
            Branch currBranch = entry.getValue();
            if (!currBranch.isReadyToCommit())
            {
            	fileOutputStream.write("<BranchEntry>\n".getBytes());
                fileOutputStream.write("<Key>\n".getBytes());
                fileOutputStream.write((key+"\n").getBytes());
                fileOutputStream.write("</Key>\n".getBytes());
                fileOutputStream.write("<Value>\n".getBytes());
                currBranch.write(fileOutputStream);
                fileOutputStream.write("</Value>\n".getBytes());
                fileOutputStream.write("</BranchEntry>\n".getBytes());
            }
        }
        fileOutputStream.write("</BranchManager>\n".getBytes());
	}
}
