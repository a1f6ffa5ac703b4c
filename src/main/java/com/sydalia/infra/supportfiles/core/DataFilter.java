package com.sydalia.infra.supportfiles.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;

import org.jdom.Element;

/**
 * A rule that decides whether a file found for a support collection is taken. A filter setting is
 * an element named by the filter kind ("by_date") whose "param" children (name, value) set it up.
 */
public abstract class DataFilter
{
	public static final String BY_DATE = "by_date";

	protected Server m_server;

	public static DataFilter getFilter(Element settings, Server server) throws PssInternalException
	{
		DataFilter filter;
		if (BY_DATE.equals(settings.getName()))
		{
			filter = new DataFilterByDate();
		}
		else
		{
			throw new InfraException(null, "Invalid filter type: " + settings.getName());
		}
		filter.m_server = server;
		filter.setParameters(settings);
		return filter;
	}

	public abstract void setParameters(Element paramsElement) throws PssInternalException;

	public abstract boolean isValidFile(String fileName, FileInfo file) throws PssInternalException;
}
