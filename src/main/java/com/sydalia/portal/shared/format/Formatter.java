package com.sydalia.portal.shared.format;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Turns the raw text of a field into the text shown for its format type (see FormatTypes).
 * Numbers follow the locale; a value that does not parse for its type is shown as text.
 */
public class Formatter
{
	private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

	private Locale m_locale;

	public Formatter(Locale locale)
	{
		m_locale = locale;
	}

	public FormattedValue format(String strValue, String strFormatType)
	{
		if (strValue == null)
			return new FormattedValue("");
		FormatTypes type = FormatTypes.fromFormat(strFormatType);
		if (type == null || type == FormatTypes.STRING)
			return new FormattedValue(escapeHtml(strValue));
		String strTrimmed = strValue.trim();
		if (type == FormatTypes.ICON)
			return new FormattedValue(getIconFile(strTrimmed));
		if (type == FormatTypes.CHECKBOX)
			return new FormattedValue(getCheckbox(strTrimmed));
		double dblValue;
		try
		{
			dblValue = Double.parseDouble(strTrimmed);
		}
		catch (NumberFormatException nfe)
		{
			return new FormattedValue(escapeHtml(strValue));
		}
		switch (type)
		{
			case NUMBER:
				return new FormattedValue(formatNumber(dblValue, 0, 0));
			case FLOAT:
				return new FormattedValue(formatNumber(dblValue, 2, 2));
			case PERCENTAGE:
				return new FormattedValue(formatNumber(dblValue, 0, 2) + "%");
			case BYTE:
				return new FormattedValue(formatBytes(dblValue));
			default:
				return new FormattedValue(formatDuration(Math.round(dblValue)));
		}
	}

	private String formatNumber(double dblValue, int intMinFraction, int intMaxFraction)
	{
		NumberFormat nf = NumberFormat.getNumberInstance(m_locale);
		nf.setMinimumFractionDigits(intMinFraction);
		nf.setMaximumFractionDigits(intMaxFraction);
		nf.setRoundingMode(RoundingMode.HALF_UP);
		return nf.format(dblValue);
	}

	// The value is a count of bytes, shown in the largest unit (1024 based) that keeps it at 1 or more
	private String formatBytes(double dblBytes)
	{
		int intUnit = 0;
		while (Math.abs(dblBytes) >= 1024 && intUnit < BYTE_UNITS.length - 1)
		{
			dblBytes /= 1024;
			intUnit++;
		}
		return formatNumber(dblBytes, 0, intUnit == 0 ? 0 : 1) + " " + BYTE_UNITS[intUnit];
	}

	// The value is a count of seconds, shown as [days d ]h:mm:ss
	private String formatDuration(long lngSeconds)
	{
		String strSign = lngSeconds < 0 ? "-" : "";
		lngSeconds = Math.abs(lngSeconds);
		long lngDays = lngSeconds / 86400;
		String strTime = String.format("%d:%02d:%02d", (lngSeconds % 86400) / 3600, (lngSeconds % 3600) / 60,
				lngSeconds % 60);
		return strSign + (lngDays > 0 ? lngDays + "d " : "") + strTime;
	}

	// The value names an icon of the theme's images folder; a name without extension is a gif
	private String getIconFile(String strIcon)
	{
		if (strIcon.length() == 0 || strIcon.indexOf('.') > -1)
			return escapeHtml(strIcon);
		return escapeHtml(strIcon) + ".gif";
	}

	private String getCheckbox(String strValue)
	{
		boolean blnChecked = strValue.equalsIgnoreCase("true") || strValue.equals("1")
				|| strValue.equalsIgnoreCase("yes");
		return "<input type='checkbox' disabled" + (blnChecked ? " checked" : "") + ">";
	}

	public static String escapeHtml(String strValue)
	{
		StringBuilder sb = new StringBuilder(strValue.length());
		for (int i = 0; i < strValue.length(); i++)
		{
			char c = strValue.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
