package com.sydalia.shared.util;

import java.util.StringTokenizer;

/**
 *  This class operates every String tokenisation and returns tokens independed from other characters
 */
public class StringTokenizerExtension
{
	private StringTokenizer strTok;
	private String delimiter;
	/**
	 * Starts as true so that a leading delimiter yields an empty first token.
	 */
	private boolean lastTokenWasDelim = true;
	private boolean finished = false;

    /**
     *  Constructor tokenizes given string with given delimiter
     */
	public StringTokenizerExtension (String str, String delim)
	{
		// Delimiters are returned as tokens so that empty fields between them can be detected.
		strTok = new StringTokenizer(str,delim,true);
		delimiter = delim;
	}

    /**
     *  Returns true if object returns token
     */
	public boolean hasMoreTokens ()
	{
		if (strTok.hasMoreTokens())
		{
			return true;
		}
		else if (finished || (lastTokenWasDelim == false))
		{
			finished = true;
			return false;
		}
		else
		{
			// A trailing delimiter, or an empty input string, reports one final empty token.
			// finished makes this happen only once: "a;" gives "a" then "".
			finished = true;
			return true;
		}
	}

    /**
     *  Returns next token or blank if last token is a delimiter or string is blank
     */
	public String nextToken()
	{
		if (finished)
		{
			return "";
		}

		String token = strTok.nextToken();

		if (token.equals(delimiter) == false)
		{
			lastTokenWasDelim = false;
			return token;
		}
		else
		{
			if (lastTokenWasDelim)
			{
				// Two delimiters in a row give "" for the empty field between them, so "a;;b"
				// gives "a", "", "b".
				return "";
			}

			lastTokenWasDelim = true;

			if (strTok.hasMoreTokens())
			{
				return nextToken();
			}
			else
			{
				finished = true;
				return "";
			}
		}
	}
}
