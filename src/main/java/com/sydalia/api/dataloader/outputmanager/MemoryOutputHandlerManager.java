/*
 * Keeps one in-memory output handler for each distinct key record, ordered by the configured
 * comparator, and collects committed records from all handlers. getOutputHandler creates handlers
 * lazily. getAvailableCommittedRecords gathers whatever each handler reports as committed.
 * Serialization writes only the handler map: readObject parks the entries in
 * loadedOutputHandlersMap, and setPersistent must follow to restore the comparator and re-key the
 * handlers into a new sorted map.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.record.recordcomparator.RecordComparator;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class MemoryOutputHandlerManager
	implements MemoryOutputHandlerManagerInterface
{
	protected transient RecordComparator comparator;
	protected transient MemoryOutputHandler memoryOutputHandler;
	protected transient TreeMap<Record, MemoryOutputHandler> outputHandlerHolder;
	/**
	 * Filled by readObject and emptied into outputHandlerHolder by setPersistent; null otherwise.
	 */
	protected transient Map<Object, Object> loadedOutputHandlersMap;

	public OutputHandler getMemoryOutputHandler(Record rec)
	{
		MemoryOutputHandler recordMemoryOutputHandler = outputHandlerHolder.get(rec);

		if ( recordMemoryOutputHandler == null )
		{
            // Handlers are built with the no-arg constructor; the configured memoryOutputHandler
            // is not used here.
            recordMemoryOutputHandler = new MemoryOutputHandler();
			outputHandlerHolder.put(rec, recordMemoryOutputHandler);
		}

		return recordMemoryOutputHandler;
	}

	public OutputHandler getOutputHandler(Record rec)
	{
		return getMemoryOutputHandler(rec);
	}

	public void init(Conf configuration) throws Exception
	{
		comparator = (RecordComparator)InstanceFactory.newInstance(configuration.getConf("comparator"));
		memoryOutputHandler = (MemoryOutputHandler) InstanceFactory.newInstance(configuration.getConf("output-manager"));
		outputHandlerHolder =  new TreeMap<Record, MemoryOutputHandler>(comparator);
	}

	/**
	 * Intentionally empty: in-memory output needs no periodic maintenance.
	 */
	public void doMaintenance(Object obj) throws TopicException
	{
	}

	/**
	 * Walks the handlers in comparator order and concatenates what each pickUpCommittedRecords
	 * returns; the handlers stay in the map afterwards.
	 */
	public Collection<Record> getAvailableCommittedRecords()
	{
        Collection<Record> resultCollection = new ArrayList<Record>();
        Iterator<Entry<Record,MemoryOutputHandler>> outputHandlerHolderIterator =  outputHandlerHolder.entrySet().iterator();

        while ( outputHandlerHolderIterator.hasNext() )
        {
            Entry<Record,MemoryOutputHandler> entry = outputHandlerHolderIterator.next();
            MemoryOutputHandler localMemoryOutputHandler = entry.getValue();

            Collection<Record> entryCommittedRecordsList = localMemoryOutputHandler.pickUpCommittedRecords();

            resultCollection.addAll(entryCommittedRecordsList);
        }

		return resultCollection;
	}

	/**
	 * Returns the live map, so callers' changes affect this manager directly.
	 */
	public Map<Record, MemoryOutputHandler> getOutputHandlerHolder()
	{
		return outputHandlerHolder;
	}

	public void setPersistent(Object obj)
	{
		PersistentObject spo = (PersistentObject) obj;
        Record persistentRecord = spo.getRecord();

		// Only the comparator is taken from the persistent object's manager; memoryOutputHandler
		// is not restored here.
		comparator = ((MemoryOutputHandlerManager)spo.getOutputHandlerMgr()).comparator;
        outputHandlerHolder =  new TreeMap<Record, MemoryOutputHandler>(comparator);

		// Requires a preceding readObject; every loaded handler is re-linked to the persistent
		// object and re-keyed under the restored comparator.
		Iterator<Entry<Object, Object>> loadedOutputHandlersIterator = loadedOutputHandlersMap.entrySet().iterator();
        Entry<Object, Object> entry;

        while ( loadedOutputHandlersIterator.hasNext() )
		{
			entry = loadedOutputHandlersIterator.next();

			Record currRecord = (Record) entry.getKey();
			MemoryOutputHandler currMemoryOutputHandler = (MemoryOutputHandler) entry.getValue();

			// Each key is re-linked to the shared record before insertion, since the TreeMap
			// orders keys through it.
			currRecord.setPersistent(persistentRecord);
			currMemoryOutputHandler.setPersistent(spo);

			outputHandlerHolder.put(currRecord, currMemoryOutputHandler);
		}

		loadedOutputHandlersMap = null;
	}

	public boolean isPersistent()
	{
		// False after readObject alone, because outputHandlerHolder is transient and still null
		// until setPersistent runs.
		if ( outputHandlerHolder != null )
        {
            return true;
        }

		return false;
	}

	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		// Only the handler map is written; comparator and prototype are transient.
		UnsharedObjectsSerializor.writeMap(outputHandlerHolder, out);
	}

	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		loadedOutputHandlersMap = new HashMap<Object, Object>();
		UnsharedObjectsSerializor.readMap(loadedOutputHandlersMap, in);
	}
}
