package com.sydalia.shared.util;

import com.sydalia.infra.encryption.methods.EncryptionMethodI3Internal;
import com.sydalia.shared.util.encryption.I3Encrypt;

import java.util.Date;

/**
 * @deprecated - this class should not be used for any new development.
 */
@Deprecated
public class CookeisGenerator
{
	private final static String SEPERATOR_CHAR = ";";
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms. isCookieValid rejects a cookie once its timestamp is at least
	 * this old.
	 */
	public final static long COOKIE_PERIOD_MS = 60 * 60 * 1000;// one hour
													// expressed in
													// milliseconds
	private static final String COOKIE_NAME = "i3.app.example";
    
	/**
	 * Cretes and encrypts a cookie, which includes the current time, the user's name, and user id.
	 *
	 * @param	userName	String containing the user name.
	 * @param	userId		int containing the user's ID.
	 * @return 				The encrypted cookie.
	 *
	 */
    
	public static String createCookie(String userName, int userId)
	{
		Date now = new Date();
		// The plain text is timestamp;name;id, e.g. "1000;admin;7". A name that contains ";"
		// shifts the fields read back by getUserName and getUserId.
		String cookie = now.getTime() + SEPERATOR_CHAR + userName + SEPERATOR_CHAR + userId ;

		return new EncryptionMethodI3Internal().encrypt(cookie);
	}

	/**
	 * Cretes and encrypts a cookie, which includes the current time and the user's name.
	 *
	 * @param	userName	String containing the user name.
	 * @return 				The encrypted cookie.
	 *
	 */
	public static String createCookie(String userName)
	{
		Date now = new Date();
		// Same layout with an empty id field, e.g. "1000;admin;", so getUserId returns -1 for this
		// cookie.
		String cookie = now.getTime() + SEPERATOR_CHAR + userName + SEPERATOR_CHAR  ;

		return new EncryptionMethodI3Internal().encrypt(cookie);
	}

	/**
	 * Checks the validity of a given encrypted cookie.
	 *
	 * @param	cookie		String containing the encrypted cookie
	 * @return 				true if the cookie is valid, false otherwise.
	 *
	 */
	public static boolean isCookieValid(String cookie)
	{
		// decrypt the cookie.
		try {
			cookie = new I3Encrypt().decrypt(cookie);
		}
		catch (Exception e) {
			// Any decryption failure makes the cookie invalid instead of propagating.
			return false;
		}
		// find the separation char.
		if( cookie.indexOf(SEPERATOR_CHAR) < 0) {
			return false;
		}
		try {
			// The timestamp is the text before the first separator. A non-numeric prefix lands in
			// the catch below and the cookie is invalid.
			long cookieDate = (new Long(cookie.substring(0, cookie.indexOf(SEPERATOR_CHAR)))).longValue();
			// A cookie stays valid only while less than COOKIE_PERIOD_MS has passed. A timestamp
			// in the future also passes this check.
			if( cookieDate + COOKIE_PERIOD_MS <= (new Date()).getTime()) {
				return false;
			}
		}
		catch (Exception nfe)
		{
			return false;
		}

		// Only the format and age are checked; the name and id fields are never inspected.
		return true;
	}

	/**
	 * Extracts the user name from the given cookie.
	 * Checking if the cookie is valid is not the responsibility
	 * of this method. Call isCookieValid() for that.
	 *
	 * @param	cookie		String containing the encrypted cookie
	 * @return 				user name string or null if not found
	 *
	 */
	public static String getUserName(String cookie) throws Exception
	{
		// decrypt the cookie.
		cookie = new I3Encrypt().decrypt(cookie);

		/* username is second element in the string, separated by SEPERATOR_CHAR */
		StringTokenizerExtension strTok = new StringTokenizerExtension(cookie, SEPERATOR_CHAR);
		// The first token (the timestamp) is skipped and the second is returned. An empty name
		// field gives "" rather than null, and decryption errors propagate to the caller.
		if (strTok.hasMoreTokens())
		{
			strTok.nextToken();
			if (strTok.hasMoreTokens())
				return (strTok.nextToken());
			else
				return (null);
		}
		else
		{
			return (null);
		}
	}

	/**
	 * Extracts the user id from the given cookie.
	 * Checking if the cookie is valid is not the responsibility
	 * of this method. Call isCookieValid() for that.
	 *
	 * @param	cookie		String containing the encrypted cookie
	 * @return 				user id or -1 if not found
	 *
	 */
	public static int getUserId(String cookie) throws Exception
	{
		// decrypt the cookie.
		cookie = new I3Encrypt().decrypt(cookie);

		/* user id is third element in the string, separated by SEPERATOR_CHAR */
		StringTokenizerExtension strTok = new StringTokenizerExtension(cookie, SEPERATOR_CHAR);
		// Skips the timestamp and the name. -1 covers both a missing id field and a non-numeric
		// one.
		if (strTok.hasMoreTokens())
		{
			strTok.nextToken();
			if (strTok.hasMoreTokens())
			{
				strTok.nextToken();
				try
				{
					if (strTok.hasMoreTokens())
						return ((new Integer(strTok.nextToken())).intValue());
					else
						return (-1);
				}
				catch (NumberFormatException nfe)
				{
					return (-1);
				}
			}
			else
				return (-1);
		}
		else
			return (-1);
	}

	/**
	 *
	 * @return				The cookie name.
	 *
	 */
	public static String getCookieName()
	{
		return (COOKIE_NAME);
	}

}
