/*
 * Records move from m_pending to m_committed on signRecords and leave through
 * pickUpCommittedRecords, which hands each one over once. deleteRecords drops only the pending
 * list, so a rollback never touches records already signed. Writing, signing, deleting and picking
 * up are synchronized on the handler, so a reader can pick up while records are added. Both lists
 * are saved by the custom serialization, and setPersistent gives the reloaded records field
 * definitions again.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.UnsharedObjectsSerializor;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Persistentable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps output records in memory: written records are pending, signed ones are committed until a
 * reader picks them up.
 */
public class MemoryOutputHandler implements OutputHandler, Configurable, Persistentable, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient because writeObject saves both lists itself, element by element.
	 */
	protected transient List<Record> m_pending = new LinkedList<Record>();
	protected transient List<Record> m_committed = new LinkedList<Record>();

	public void init(Conf conf)
	{
	}

	public synchronized void writeRecord(Record record)
	{
		m_pending.add(record);
	}

	public synchronized void writeRecord(Collection<Record> records)
	{
		m_pending.addAll(records);
	}

	public void finalizeWriting()
	{
	}

	public synchronized void signRecords()
	{
		m_committed.addAll(m_pending);
		m_pending.clear();
	}

	public synchronized void deleteRecords()
	{
		m_pending.clear();
	}

	/**
	 * Returns the committed records and forgets them.
	 */
	public synchronized Collection<Record> pickUpCommittedRecords()
	{
		// A copy is returned before clearing, so later signs do not change the caller's
		// collection.
		Collection<Record> res = new ArrayList<Record>(m_committed);
		m_committed.clear();
		return res;
	}

	public boolean isPersistent()
	{
		return true;
	}

	/**
	 * Gives the reloaded records the field definitions of the live record.
	 */
	public void setPersistent(Object obj)
	{
		// obj must be a PersistentObject; any other type fails with ClassCastException.
		Record record = ((PersistentObject) obj).getRecord();
		setPersistent(m_pending, record);
		setPersistent(m_committed, record);
	}

	protected void setPersistent(List<Record> records, Record record)
	{
		Iterator<Record> iter = records.iterator();
		while (iter.hasNext())
		{
			iter.next().setPersistent(record);
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		UnsharedObjectsSerializor.writeList(m_pending, out);
		UnsharedObjectsSerializor.writeList(m_committed, out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Deserialization runs no field initializers for transient fields, so the lists are
		// rebuilt here; they are read in writeObject's order, pending then committed.
		m_pending = new LinkedList<Record>();
		m_committed = new LinkedList<Record>();
		UnsharedObjectsSerializor.readList(m_pending, in);
		UnsharedObjectsSerializor.readList(m_committed, in);
	}
}
