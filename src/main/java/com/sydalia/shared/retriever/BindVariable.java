package com.sydalia.shared.retriever;

import com.sydalia.shared.util.xml.Tags;

import org.jdom.Element;

/**
 * One JDBC parameter of a query: its 1-based position, its text value and its type ("string",
 * "integer" or "long"). The value "NULL_VALUE" stands for SQL NULL.
 */
public class BindVariable
{
	public static final String NULL_VALUE = "NULL_VALUE";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_INTEGER = "integer";
	public static final String TYPE_LONG = "long";

	private int m_varId;
	private String m_varValue;
	private String m_varType;

	public BindVariable(int varId, String varValue, String varType)
	{
		m_varId = varId;
		m_varValue = varValue;
		m_varType = varType;
	}

	/**
	 * Reads the form written by toXml.
	 */
	public BindVariable(Element xml) throws RetrieverException
	{
		try
		{
			m_varId = Integer.parseInt(xml.getAttributeValue(Tags.ID));
		}
		catch (NumberFormatException e)
		{
			throw new RetrieverException("invalid bind variable id (" + xml.getAttributeValue(Tags.ID) + ")", e);
		}
		m_varType = xml.getAttributeValue(Tags.TYPE);
		m_varValue = xml.getAttributeValue(Tags.VALUE);
	}

	public int getVarID()
	{
		return m_varId;
	}

	public String getVarValue()
	{
		return m_varValue;
	}

	public String getVarType()
	{
		return m_varType;
	}

	public boolean isNull()
	{
		return m_varValue == null || m_varValue.equals(NULL_VALUE);
	}

	public Element toXml()
	{
		Element xml = new Element(Tags.BIND_VARIABLE);
		xml.setAttribute(Tags.ID, Integer.toString(m_varId));
		xml.setAttribute(Tags.TYPE, m_varType == null ? TYPE_STRING : m_varType);
		xml.setAttribute(Tags.VALUE, m_varValue == null ? NULL_VALUE : m_varValue);
		return xml;
	}
}
