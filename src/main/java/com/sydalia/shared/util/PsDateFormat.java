package com.sydalia.shared.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The product's date text: "yyyy-MM-dd HH:mm:ss.SSS", either in the local time zone or in GMT
 * (the form kept in the database and sent between servers).
 */
public class PsDateFormat
{
	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	public static final String FORMAT_NO_MILLISECONDS = "yyyy-MM-dd HH:mm:ss";

	private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public static String format(long time)
	{
		return format(time, FORMAT, TimeZone.getDefault());
	}

	public static String formatGMT(long time)
	{
		return format(time, FORMAT, GMT);
	}

	public static String formatGMT(Date date)
	{
		return formatGMT(date.getTime());
	}

	public static String formatGMTNoMilliseconds(long time)
	{
		return format(time, FORMAT_NO_MILLISECONDS, GMT);
	}

	public static Timestamp parse(String text) throws ParseException
	{
		return parse(text, TimeZone.getDefault());
	}

	public static Timestamp parseGMT(String text) throws ParseException
	{
		return parse(text, GMT);
	}

	private static String format(long time, String pattern, TimeZone zone)
	{
		// SimpleDateFormat is not thread safe, so each call has its own.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(zone);
		return format.format(new Date(time));
	}

	/**
	 * Reads "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss", optionally followed by a
	 * fraction of a second of up to nine digits (".5" is half a second), as Timestamp.toString
	 * writes it.
	 */
	private static Timestamp parse(String text, TimeZone zone) throws ParseException
	{
		if (text == null)
		{
			throw new ParseException("no date", 0);
		}
		String value = text.trim();
		int space = value.indexOf(' ');
		String pattern;
		if (space == -1)
		{
			pattern = "yyyy-MM-dd";
		}
		else if (value.indexOf(':', value.indexOf(':', space) + 1) == -1)
		{
			pattern = "yyyy-MM-dd HH:mm";
		}
		else
		{
			pattern = FORMAT_NO_MILLISECONDS;
		}

		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(zone);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value, position);
		if (date == null)
		{
			throw new ParseException("cannot parse date (" + text + ")", position.getErrorIndex());
		}

		int nanos = 0;
		int index = position.getIndex();
		if (index < value.length())
		{
			String fraction = value.substring(index + 1);
			if (value.charAt(index) != '.' || fraction.length() == 0 || fraction.length() > 9
					|| !fraction.chars().allMatch(Character::isDigit))
			{
				throw new ParseException("cannot parse date (" + text + ")", index);
			}
			nanos = Integer.parseInt((fraction + "000000000").substring(0, 9));
		}

		Timestamp result = new Timestamp(date.getTime());
		result.setNanos(nanos);
		return result;
	}
}
