package com.sydalia.portal.shared.format;

/**
 * The format types that Formatter treats apart; any other type is shown as plain text.
 * getFormat() gives the value used in the field definitions ("format" attribute).
 */
public enum FormatTypes
{
	STRING("string"),
	NUMBER("number"),
	FLOAT("float"),
	PERCENTAGE("percentage"),
	BYTE("byte"),
	DURATION("duration"),
	CHECKBOX("checkbox"),
	ICON("icon");

	private final String m_strFormat;

	private FormatTypes(String strFormat)
	{
		m_strFormat = strFormat;
	}

	public String getFormat()
	{
		return m_strFormat;
	}

	/**
	 * @return the type whose format value equals the given one, or null
	 */
	public static FormatTypes fromFormat(String strFormat)
	{
		for (FormatTypes type : values())
		{
			if (type.m_strFormat.equals(strFormat))
				return type;
		}
		return null;
	}
}
