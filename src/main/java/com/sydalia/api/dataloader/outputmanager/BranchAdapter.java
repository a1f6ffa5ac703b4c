package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

/**
 * A branch that passes its records straight to its file handler and keeps none in memory, so
 * nothing of it is saved but the ready flag.
 */
public abstract class BranchAdapter extends AbstractBranch
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the output record is written.
	 */
	public void addRecord(Record inputRec, Record outputRec)
	{
		addRecord(outputRec);
	}

	public Collection<Record> getAllRecords()
	{
		return null;
	}

	public int getRecordCount()
	{
		return 0;
	}

	public boolean isPersistent()
	{
		return m_fileHandler != null;
	}

	protected void writeObject0(ObjectOutputStream out) throws IOException
	{
	}

	protected void readObject0(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	}
}
