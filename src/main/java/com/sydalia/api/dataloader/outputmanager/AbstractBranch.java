package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.topic.TopicException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Common state of the branches: the file handler, the ready-to-commit flag and the last update
 * time. By default a branch ready to commit signs its file on commit, and a rollback deletes what
 * was written and not signed. The serialized form is the ready flag, then what writeObject0
 * writes.
 */
public abstract class AbstractBranch implements Branch
{
	private static final long serialVersionUID = 1L;

	protected transient FileHandler m_fileHandler;
	protected transient boolean readyToCommit = false;
	protected transient long lastUpdateTime;

	public long getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	/**
	 * A branch saved while ready to commit was committed right after it was saved, so reloading
	 * it would write its records twice.
	 */
	public boolean isValid()
	{
		return !readyToCommit;
	}

	public boolean isReadyToCommit()
	{
		return readyToCommit;
	}

	public boolean isReadyToCommit(Object obj)
	{
		if (!readyToCommit)
		{
			calcCommit(obj);
		}
		return readyToCommit;
	}

	public void forceCommit()
	{
		readyToCommit = true;
	}

	public void doPrepare() throws TopicException
	{
	}

	public void doPostPrepare() throws TopicException
	{
	}

	public void doCommit() throws TopicException
	{
		if (readyToCommit && m_fileHandler != null)
		{
			try
			{
				m_fileHandler.signRecords();
			}
			catch (OutputterException ex)
			{
				throw new TopicException(ex);
			}
		}
	}

	public void doRollback() throws TopicException
	{
		if (m_fileHandler != null)
		{
			try
			{
				m_fileHandler.deleteRecords();
			}
			catch (OutputterException ex)
			{
				throw new TopicException(ex);
			}
		}
	}

	public void doMaintenance(Object obj) throws TopicException
	{
		if (m_fileHandler != null)
		{
			m_fileHandler.fileCleanUp(obj);
		}
	}

	public void setFileHandler(FileHandler fileHandler)
	{
		m_fileHandler = fileHandler;
	}

	public FileHandler getFileHandler()
	{
		return m_fileHandler;
	}

	public void write(FileOutputStream fileOutputStream) throws IOException
	{
		fileOutputStream.write(("<" + getClass().getName() + " readyToCommit=\"" + readyToCommit + "\"/>\n").getBytes());
	}

	protected abstract void writeObject0(ObjectOutputStream out) throws IOException;

	protected abstract void readObject0(ObjectInputStream in) throws IOException, ClassNotFoundException;

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeBoolean(readyToCommit);
		writeObject0(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		readyToCommit = in.readBoolean();
		readObject0(in);
	}
}
