package com.sydalia.shared.retriever;

import com.sydalia.shared.util.xml.Tags;

import org.jdom.Element;

/**
 * Paging and timeout of one request: rows to return (-1 for all), rows to skip first, and the
 * statement timeout in seconds (0 for none).
 */
public class MetaDataBuilder
{
	private int m_fetchRows = -1;
	private int m_skipRows = 0;
	private int m_timeout = 0;

	public MetaDataBuilder()
	{
	}

	public MetaDataBuilder(int fetchRows, int skipRows, int timeout)
	{
		m_fetchRows = fetchRows;
		m_skipRows = skipRows;
		m_timeout = timeout;
	}

	/**
	 * Reads the form written by toXml; missing values keep their defaults.
	 */
	public MetaDataBuilder(Element xml)
	{
		m_fetchRows = readInt(xml, Tags.FETCH_ROWS, m_fetchRows);
		m_skipRows = readInt(xml, Tags.SKIP_ROWS, m_skipRows);
		m_timeout = readInt(xml, Tags.TIMEOUT, m_timeout);
	}

	private static int readInt(Element xml, String name, int defaultValue)
	{
		String text = xml.getChildTextTrim(name);
		if (text == null || text.length() == 0)
			return defaultValue;
		return Integer.parseInt(text);
	}

	public void setTimeout(int timeout)
	{
		m_timeout = timeout;
	}

	public int getTimeout()
	{
		return m_timeout;
	}

	public int getFetchRows()
	{
		return m_fetchRows;
	}

	public int getSkipRows()
	{
		return m_skipRows;
	}

	public Element toXml()
	{
		Element xml = new Element(Tags.META_DATA);
		xml.addContent(new Element(Tags.FETCH_ROWS).setText(Integer.toString(m_fetchRows)));
		xml.addContent(new Element(Tags.SKIP_ROWS).setText(Integer.toString(m_skipRows)));
		xml.addContent(new Element(Tags.TIMEOUT).setText(Integer.toString(m_timeout)));
		return xml;
	}
}
