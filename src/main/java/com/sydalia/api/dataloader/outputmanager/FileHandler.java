package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.fileutilimp.FileCleanupUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Writes output records to a data file in the output directory, one line per record: the
 * configured fields in order, joined by the field separator (a date as its milliseconds, an unset
 * value as nothing). The first record written names the file through the file name builder. A
 * data file is available to its reader once signed: signing closes it and creates its signature
 * file beside it.
 * <pre>
 * &lt;output-manager class="...FileHandler"&gt;
 *   &lt;output-directory&gt;out&lt;/output-directory&gt;
 *   &lt;file-name-builder class="...DefaultFileNameBuilder"&gt;...&lt;/file-name-builder&gt;
 *   &lt;fields&gt;&lt;field&gt;CountryID&lt;/field&gt;...&lt;/fields&gt;
 *   &lt;field-separator&gt;,&lt;/field-separator&gt;          (default tab)
 *   &lt;output-encoding&gt;UTF-8&lt;/output-encoding&gt;       (default UTF-8)
 *   &lt;left-files-delete-period&gt;86400000&lt;/left-files-delete-period&gt;
 * &lt;/output-manager&gt;
 * </pre>
 */
public class FileHandler implements OutputHandler, Configurable
{
	protected String m_outputDirectory;
	protected FileNameBuilder m_fileNameBuilder;
	protected String[] m_fields;
	protected String m_fieldSeparator;
	protected String m_encoding;
	/**
	 * Age in milliseconds after which fileCleanUp removes a data file that was never signed.
	 */
	protected long m_leftFilesDeletePeriod;

	/**
	 * The data file being written, or written and not yet signed; null when there is none.
	 */
	protected File m_dataFile = null;
	protected Writer m_writer = null;
	protected long m_writtenBytes = 0;

	public FileHandler()
	{
	}

	/**
	 * A handler with the settings of source and no file.
	 */
	protected FileHandler(FileHandler source)
	{
		m_outputDirectory = source.m_outputDirectory;
		m_fileNameBuilder = source.m_fileNameBuilder;
		m_fields = source.m_fields;
		m_fieldSeparator = source.m_fieldSeparator;
		m_encoding = source.m_encoding;
		m_leftFilesDeletePeriod = source.m_leftFilesDeletePeriod;
	}

	public void init(Conf conf)
	{
		m_outputDirectory = conf.getString("output-directory");
		m_fileNameBuilder = (FileNameBuilder) InstanceFactory.newInstance(conf.getConf("file-name-builder"));
		m_fields = conf.getStringArray("fields", "field");
		if (m_fields == null)
			m_fields = new String[0];
		m_fieldSeparator = conf.getString("field-separator", "\t");
		m_encoding = conf.getString("output-encoding", "UTF-8");
		m_leftFilesDeletePeriod = conf.getLong("left-files-delete-period", 86400000);
		new File(m_outputDirectory).mkdirs();
	}

	/**
	 * A new handler with the same settings and no file.
	 */
	public FileHandler createNew()
	{
		return new FileHandler(this);
	}

	public void writeRecord(Record record) throws OutputterException
	{
		try
		{
			if (m_writer == null)
			{
				openFile(record);
			}
			String line = formatRecord(record) + "\n";
			m_writer.write(line);
			m_writtenBytes += line.getBytes(m_encoding).length;
		}
		catch (IOException ex)
		{
			throw new OutputterException(ex);
		}
	}

	public void writeRecord(Collection<Record> records) throws OutputterException
	{
		Iterator<Record> iter = records.iterator();
		while (iter.hasNext())
		{
			writeRecord(iter.next());
		}
	}

	public void finalizeWriting() throws OutputterException
	{
		try
		{
			closeWriter();
		}
		catch (IOException ex)
		{
			throw new OutputterException(ex);
		}
	}

	public void signRecords() throws OutputterException
	{
		try
		{
			closeFile();
		}
		catch (IOException ex)
		{
			throw new OutputterException(ex);
		}
	}

	/**
	 * Closes the data file and removes it; it was never signed, so no reader saw it.
	 */
	public void deleteRecords() throws OutputterException
	{
		try
		{
			closeWriter();
		}
		catch (IOException ex)
		{
			throw new OutputterException(ex);
		}
		finally
		{
			if (m_dataFile != null)
			{
				m_dataFile.delete();
				m_dataFile = null;
			}
		}
	}

	/**
	 * Closes the data file, if any, and signs it.
	 */
	public void closeFile() throws IOException
	{
		closeWriter();
		if (m_dataFile != null)
		{
			File signFile = new File(m_dataFile.getParentFile(), m_fileNameBuilder.getSignFileName(m_dataFile.getName()));
			signFile.createNewFile();
			m_dataFile = null;
		}
	}

	/**
	 * Removes data files in the output directory that were left without a signature for longer
	 * than the delete period.
	 */
	public void fileCleanUp(Object obj)
	{
		FileCleanupUtil.deleteLeftedFiles(m_outputDirectory, m_fileNameBuilder.getDataFileExt(), m_fileNameBuilder.getSignatureFileExt(), m_leftFilesDeletePeriod);
	}


	/**
	 * Opens the data file named after record. A file written earlier and not yet signed is
	 * continued; a new one starts empty.
	 */
	protected void openFile(Record record) throws IOException
	{
		boolean append = (m_dataFile != null);
		if (m_dataFile == null)
		{
			m_dataFile = new File(m_outputDirectory, m_fileNameBuilder.getDataFileName(record));
			m_writtenBytes = 0;
		}
		m_writer = new OutputStreamWriter(new FileOutputStream(m_dataFile, append), m_encoding);
	}

	protected void closeWriter() throws IOException
	{
		if (m_writer != null)
		{
			Writer writer = m_writer;
			m_writer = null;
			writer.close();
		}
	}

	protected String formatRecord(Record record)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m_fields.length; i++)
		{
			if (i > 0)
				sb.append(m_fieldSeparator);
			Object value = record.getFieldValue(m_fields[i]);
			if (value instanceof Date)
				sb.append(((Date) value).getTime());
			else if (value != null)
				sb.append(value);
		}
		return sb.toString();
	}
}
