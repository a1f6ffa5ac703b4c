/*
 * Converts between dotted IPv4 text and a long, and parses trimmed numeric strings. Each parser
 * throws NumberFormatException on bad input instead of returning a default.
 */
package com.sydalia.api.sharedutil.utilities;

import java.util.StringTokenizer;

/**
 * Conversions between dotted IPv4 text and its unsigned 32-bit value held in a long.
 */
public class IPUtil
{
	/**
	 * "1.2.3.4" gives 0x01020304. Anything but four parts of 0 to 255 throws
	 * NumberFormatException.
	 */
	public static long getIpInLong(String ip)
	{
		if (ip == null)
		{
			throw new NumberFormatException("null IP address");
		}
		StringTokenizer tokenizer = new StringTokenizer(ip.trim(), ".");
		// StringTokenizer skips empty parts, so consecutive dots count as a single separator in
		// this count.
		if (tokenizer.countTokens() != 4)
		{
			throw new NumberFormatException("invalid IP address: " + ip);
		}
		long result = 0;
		while (tokenizer.hasMoreTokens())
		{
			int part = Integer.parseInt(tokenizer.nextToken().trim());
			if (part < 0 || part > 255)
			{
				throw new NumberFormatException("invalid IP address: " + ip);
			}
			result = (result << 8) | part;
		}
		return result;
	}

	public static String getIpInString(long ip)
	{
		return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}

	public static long getLongFromString(String value)
	{
		return Long.parseLong(value.trim());
	}

	public static short getShortFromString(String value)
	{
		return Short.parseShort(value.trim());
	}

	public static int getIntegerFromString(String value)
	{
		return Integer.parseInt(value.trim());
	}
}
