/*
 * Filter that rejects files older than a configured number of hours, but only files matching at
 * least one configured fileset and no excluded fileset. setParameters reads "max_hours",
 * "filesets" and "excluded_filesets" params; any other name throws. isValidFile feeds the single
 * file name to each fileset's collect, fetches the file's info from the server when none is
 * passed, and compares its modified time with the time captured when the filter was built.
 */
package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class DataFilterByDate extends DataFilter
{
	/**
	 * Stays null until a "filesets" param with at least one fileset is read; null disables the
	 * filter.
	 */
	private List<DataFile> m_filesets;
	private List<DataFile> m_excludedFilesets;
	/**
	 * Milliseconds; -1 means unset, which also disables the filter.
	 */
	private long           m_max_time;
	/**
	 * One-element scratch set shared by isValidFile and isExcluded, each clearing and refilling it
	 * before use.
	 */
	private HashSet<String> m_file;
	/**
	 * Fixed at construction, so every file is judged against the same instant.
	 */
	private long			m_currentDate;

	public DataFilterByDate()
	{
		m_max_time = -1;
		m_file = new HashSet<String>();
		m_currentDate = System.currentTimeMillis();
	}

	@Override
	public void setParameters(Element paramsElement)
		throws PssInternalException
	{
		@SuppressWarnings("unchecked")
		List<Element> params = paramsElement.getChildren("param");

		if (params == null || params.isEmpty())
		{
			return;
		}
		Element param;
		Iterator<Element> it = params.iterator();
		String name;
		while (it.hasNext())
		{
			param = it.next();
			name = param.getChildText("name");
			if ("max_hours".equals(name))
			{
				setHours(param);
			}
			else if ("filesets".equals(name))
			{
				setFilesets(param);
			}
			else if ("excluded_filesets".equals(name))
			{
				setExcludedFilesets(param);
			}
			else
			{
				// Params are applied in order, so those before the bad one are already set when
				// this throws.
				throw new InfraException(null, "Invalid parameter for a filter: "+name);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void setFilesets(Element param) throws PssInternalException
	{
		Element value = param.getChild("value");

		if (value == null)
		{
			return;
		}

		List<Element> filesets = value.getChildren("fileset");

		if (filesets == null || filesets.isEmpty())
		{
			return;
		}
		m_filesets = new LinkedList<DataFile>();
		Iterator<Element> it = filesets.iterator();
		DataFile file;
		Element fileset;
		while (it.hasNext())
		{
			fileset = it.next();
			// Built with a null instance name, so patterns are resolved against this filter's
			// server only.
			file = new DataFile(fileset, m_server, null);
			m_filesets.add(file);
		}
	}

	@SuppressWarnings("unchecked")
	private void setExcludedFilesets(Element param) throws PssInternalException
	{
		Element value = param.getChild("value");

		if (value == null)
		{
			return;
		}

		List<Element> filesets = value.getChildren("fileset");

		if (filesets == null || filesets.isEmpty())
		{
			return;
		}
		m_excludedFilesets = new LinkedList<DataFile>();
		Iterator<Element> it = filesets.iterator();
		DataFile file;
		Element fileset;
		while (it.hasNext())
		{
			fileset = it.next();
			file = new DataFile(fileset, m_server, null);
			m_excludedFilesets.add(file);
		}
	}

	private void setHours(Element param) throws PssInternalException
	{
		String value = param.getChildTextTrim("value");
		if (value == null)
		{
			return;
		}
		try
		{
			int hours = Integer.parseInt(value);
			// Computed in long arithmetic, e.g. 24 hours gives 86,400,000 ms; a negative value
			// leaves m_max_time below zero and disables the filter.
			m_max_time = hours * 3600L * 1000;
		}
		catch (NumberFormatException e)
		{
			throw new InfraException(null, "Invalid number of hours: "+value);
		}
	}

	@Override
	public boolean isValidFile(String fileName, FileInfo file)
		throws PssInternalException
	{
		if (m_filesets == null || m_max_time < 0)
		{
			return true;
		}

		m_file.clear();
		m_file.add(fileName);

		DataFile fileset;
		HashSet<String> result;
		Iterator it = m_filesets.iterator();
		while (it.hasNext())
		{
			fileset = (DataFile) it.next();
			result = fileset.collect(m_file);
			// DataFile.collect drops .bat and .exe names, so such files never match here and pass
			// the filter.
			if (!result.isEmpty())
			{
				// An excluded name keeps looping, but exclusion depends only on the name, so it
				// ends with true.
				if (!isExcluded(fileName))
				{
					//Only this filter is applied
					try
					{
						// Callers such as DataFiles pass null, so the info is fetched from the
						// server here.
						if (file == null)
						{
							FilesHandler filesHandler = new FilesHandler(m_server.getDbServer());
							file = filesHandler.getFileInfo(fileName);
						}
						return applyFilterByDate(file);
					}
					catch (PssInternalException e)
					{
						SupportLogger.fine(e,"error getting file info for file (" + fileName +
								") from server (" + m_server.getDbServer().getName()+")");
						throw e;
					}
				}
			}
		}
		return true;
	}

	private boolean isExcluded(String fileName)
	{
		if (m_excludedFilesets == null)
		{
			return false;
		}
		m_file.clear();
		m_file.add(fileName);

		DataFile fileset;
		HashSet<String> result;
		Iterator it = m_excludedFilesets.iterator();
		while (it.hasNext())
		{
			fileset = (DataFile) it.next();
			result = fileset.collect(m_file);
			if (!result.isEmpty())
			{
				return true;
			}
		}
		return false;
	}

	private boolean applyFilterByDate(FileInfo file)
	{
		// Rejects files modified more than the limit before construction, e.g. with a 24-hour
		// limit, a file modified 30 hours earlier is filtered out.
		if (file.getModifiedTime()+m_max_time < m_currentDate)
		{
			return false;
		}
		return true;
	}

}
