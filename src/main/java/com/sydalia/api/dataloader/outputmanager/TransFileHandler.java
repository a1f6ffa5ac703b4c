package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file handler whose open file survives a restart. Its inner status is the length written to the
 * open data file (0 when none is open); a handler given a saved status continues the file of the
 * same name cut back to that length, so records written after the save are not kept twice. Its
 * file names must therefore follow from the key record alone. A rollback only closes the file,
 * since the reload cuts it back.
 */
public class TransFileHandler extends FileHandler
{
	protected long m_savedPointer = 0;

	public TransFileHandler()
	{
	}

	protected TransFileHandler(TransFileHandler source)
	{
		super(source);
	}

	public FileHandler createNew()
	{
		return new TransFileHandler(this);
	}

	public Object getInnerStatus()
	{
		return Long.valueOf(m_dataFile == null ? 0 : m_writtenBytes);
	}

	public void setInnerStatus(Object status)
	{
		m_savedPointer = ((Long) status).longValue();
	}

	public void deleteRecords() throws OutputterException
	{
		finalizeWriting();
	}

	protected void openFile(Record record) throws IOException
	{
		if (m_dataFile == null && m_savedPointer > 0)
		{
			File file = new File(m_outputDirectory, m_fileNameBuilder.getDataFileName(record));
			if (file.exists())
			{
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try
				{
					raf.setLength(Math.min(m_savedPointer, raf.length()));
					m_writtenBytes = raf.length();
				}
				finally
				{
					raf.close();
				}
				m_savedPointer = 0;
				// with m_dataFile set, the file is continued from its cut length
				m_dataFile = file;
				super.openFile(record);
				return;
			}
		}
		m_savedPointer = 0;
		super.openFile(record);
	}
}
