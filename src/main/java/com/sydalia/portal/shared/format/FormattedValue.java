package com.sydalia.portal.shared.format;

/**
 * The text Formatter made of one value, ready to be put in HTML.
 */
public class FormattedValue
{
	public final String m_strValue;

	public FormattedValue(String strValue)
	{
		m_strValue = strValue;
	}
}
