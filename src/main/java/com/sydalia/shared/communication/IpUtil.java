/*
 * Static helpers for IPv4 text and local host lookup. They validate dotted four-part addresses and
 * ports, convert between a dotted string and a packed long, resolve host names, and cache the
 * local host name. Validation failures throw exceptions that carry error numbers and named
 * parameters instead of returning a flag.
 */
package com.sydalia.shared.communication;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class IpUtil 
{

	/**
	 * validate IP in dotted four-part form
	 * 
	 * @param ip
	 * @param locationName
	 * @throws PssInternalException
	 */
	public static void validateIp(String ip, String locationName) throws PssInternalException 
	{
		// firstByte gives the first token a tighter upper bound (253) than the others (255).
		// invalid collects range failures so the loop finishes before a single error is thrown.
		boolean firstByte = true;
		boolean invalid = false;
		try {
			StringTokenizer st = new StringTokenizer(ip, ".");
			// Any count other than four tokens, such as "10.1.2", is invalid.
			if (st.countTokens() == 4) 
			{
				while (st.hasMoreTokens()) 
				{
					// A non-numeric token such as "a" throws NumberFormatException, which is
					// caught below and becomes the cause of the error. A negative value such as
					// "-1" parses and is rejected by the range test.
					int myByte = Integer.parseInt(st.nextToken());
					if (myByte < 0 ||
							(firstByte && myByte > 253) || // first byte is limited to 253
							(!firstByte && myByte > 255)) // next byte is limited to 255
					{
						invalid = true;
					}
					firstByte = false;
				}
			} 
			else 
			{
				invalid = true;
			}
		} 
		catch (NumberFormatException e) 
		{
			// throwValidiateIpError always throws, so the invalid check below is reached only when
			// every token parsed.
			throwValidiateIpError(e, locationName, ip);
		}
		if (invalid) 
		{
			throwValidiateIpError(null, locationName, ip);
		}
	}

	/**
	 * The error number depends on whether a location was given: 17742 without one, 17741 with one,
	 * plus a "location" parameter. The "ip" parameter is always set, and cause is null for count
	 * or range failures.
	 */
	private static void throwValidiateIpError( NumberFormatException cause, String locationName, String ip) throws PssInternalException
	{
		InfraException e = new InfraException(cause, "invalid ip");
		if (locationName == null) {
			e.setErrorNumber(17742);
		} else {
			e.setErrorNumber(17741);
			e.setParameter("location", locationName);
		}
		e.setParameter("ip", ip);
		throw e;
	}
	
	/**
	 * Return ip long value.
	 * 
	 * @param s
	 * 
	 * @return long
	 */
	public static long convertIpToLong(String s) throws PssInternalException 
	{
		long num = 0;
		StringTokenizer st = new StringTokenizer(s, ".");

		String octetString = null;
		long octet = 0;
		for (int shift = 24; shift >= 0; shift -= 8) 
		{
			try 
			{
				// With fewer than four tokens nextToken throws NoSuchElementException, which the
				// catch below wraps the same way as a parse failure.
				octetString = st.nextToken();
				octet = Long.valueOf(octetString).longValue();
			} 
			catch (Exception e) 
			{
				throw new PssInternalException(e, "Failed to convert IP " + s + " to long.");
			}
			if (octet < 0 || octet > 255) 
			{
				throw new PssInternalException("Failed to convert IP " + s + " to long.");
			}
			num |= octet << shift;
		}
		// A fifth token, as in "1.2.3.4.5", is rejected.
		if (st.hasMoreTokens()) 
		{
			throw new PssInternalException("Failed to convert IP " + s + " to long.");
		}
		return num;
	}
	
	public static String convertLongToIP(long nIP)
	{
		long byte1 = nIP & 0xFF;
		long byte2 = (nIP >> 8) & 0xFF;
		long byte3 = (nIP >> 16) & 0xFF;
		long byte4 = (nIP >> 24) & 0xFF;
		return byte4 + "." + byte3 + "." + byte2 + "." + byte1;
	}
	
	/**
	 * Cached after the first call. If the local host cannot be resolved, the loopback literal is
	 * cached and returned from then on.
	 */
	private static volatile String m_localHost = null;
	public static String getLocalHostName()
	{
		if(m_localHost == null)
		{
			try
			{
				m_localHost = InetAddress.getLocalHost().getHostName();
			}
			catch (UnknownHostException e)
			{
				m_localHost = "127.0.0.1";
			}
		}
		return m_localHost;
	}
	
	public static void validatePort(int port) throws PssInternalException
	{
		// Accepts 1 to 65535. Zero, negatives and 65536 throw an exception that carries the port
		// and the bounds 1 and 0xffff.
		if(port > 0 && port < 0x10000)
			return;
		CommunicationException e = new CommunicationException("port " + port + " is out of range");
		e.setErrorNumber(17671);
		e.setParameter("port", port);
		e.setParameter("from", 1);
		e.setParameter("to", 0xffff);
		throw e;
	}
	
	public static void validatePort(String port) throws PssInternalException
	{
		try
		{
			int portInt = Integer.parseInt(port);
			validatePort(portInt);
		}
		catch(NumberFormatException e)
		{
			// Unlike the range failure, a non-numeric port gets no error number or parameters.
			throw new CommunicationException("port " + port + " is not valid number");
		}
	}

	/*
	 * Take host name and return IP
	 */
	public static String getIpFromName(String hostName) throws PssInternalException
	{
		try
		{
			InetAddress inetAddress = InetAddress.getByName(hostName);
			return inetAddress.getHostAddress();
		}
		catch(UnknownHostException e)
		{
			throw new CommunicationException("Unable to convert host name " + hostName + " to IP.",e);
		}
	}

	public static String makeAddress(InetAddress address)
	{
		// Each signed byte is masked to unsigned before joining, so -64 prints as 192. The
		// substring drops the trailing dot, and a 16-byte address yields 16 dotted numbers.
		byte[] add = address.getAddress();
		String ret = "";
		for (int i = 0; i < add.length; i++)
			ret += (((int) add[i]) & 0xff) + ".";
		return ret.substring(0, ret.length() - 1);
	}
}
