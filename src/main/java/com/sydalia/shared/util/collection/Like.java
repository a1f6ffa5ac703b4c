/*
 * Compiles a SQL LIKE-style pattern once and then tests strings against it, where '_' matches one
 * character, '%' matches any run and a chosen escape character makes the next character literal.
 * The constructor runs normalize to build the compiled arrays, and compare then walks them through
 * the recursive compareAt. When case is ignored, both the pattern and each tested string are
 * uppercased first.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.util.string.EnhancedString;

public class Like
{

	/**
	 * The two arrays run in parallel, and only the first m_iLen entries are used; type 0 is a
	 * literal, 1 is '_' and 2 is '%'.
	 */
	private char[] m_cLike;
	private int m_iType[];
	private int m_iLen;
	private boolean m_bIgnoreCase;

	public Like(String p_like,char p_escape,boolean ignorecase)
	{
		if (ignorecase)
		{
			p_like = EnhancedString.upper(p_like);
		}
		normalize(p_like,true,p_escape);
		m_bIgnoreCase = ignorecase;
	}

	public boolean compare(String p_str)
	{
		if (p_str == null)
		{
			// A null pattern leaves m_iLen at 0, so it matches null.
			if (m_iLen == 0)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		if (m_bIgnoreCase)
		{
			p_str = EnhancedString.upper(p_str);
		}
		return compareAt(p_str,0,0,p_str.length());
	}

	/**
	 * Matches the pattern from position i against s from position j.
	 */
	private boolean compareAt(String s, int i, int j, int jLen)
	{
		for ( ; i < m_iLen; i++)
		{
			switch (m_iType[i])
			{
				case 0 : // general character
				{
					if ((j >= jLen) || (m_cLike[i] != s.charAt(j++)))
					{
						return false;
					}

					break;
				}
				case 1 : // '_' character
				{
					if (j++ >= jLen)
					{
						return false;
					}

					break;
				}
				case 2 : // '%' string
				{
					// slow check for succession of any character
					i++;

					if (i >= m_iLen)
					{
						return true;
					}

					for ( ; j < jLen; j++)
					{
						// After '%', each position holding the next pattern character is tried
						// recursively; the character comparison is only valid because normalize
						// keeps a '_' from following '%'.
						if ((m_cLike[i] == s.charAt(j)) && compareAt(s,i,j,jLen))
						{
							return true;
						}
					}

					return false;
				}
				default :
				{
					break;
				}
			}
		}

		// Any unconsumed input makes the match fail.
		if (j != jLen)
		{
			return false;
		}

		return true;
	}

	/**
	 * Compiles the pattern into characters and their types, handling escapes
	 * and collapsing repeated '%'.
	 */
	private void normalize(String p_like,boolean p_normalize,char p_escape)
	{
		if (p_like == null)
		{
			return;
		}

		m_iLen = 0;

		final int strLen = p_like.length();

		m_cLike = new char[strLen];
		m_iType = new int[strLen];

		boolean bEscaping = false;
		boolean percent = false;

		for (int i = 0; i < strLen; i++)
		{
			char c = p_like.charAt(i);

			if (bEscaping == false)
			{
				if (p_normalize && (c == p_escape))
				{
					bEscaping = true;

					continue;
				}
				else if (c == '_')
				{
					m_iType[m_iLen] = 1;
				}
				else if (c == '%')
				{
					if (percent)
					{
						continue;
					}

					percent = true;
					m_iType[m_iLen] = 2;
				}
				else
				{
					percent = false;
				}
			}
			else
			{
				// An escaped character keeps the default type 0, so it is matched literally.
				percent = false;
				bEscaping = false;
			}

			m_cLike[m_iLen++] = c;
		}

		// Swaps the types of "%_" to "_%", with the same meaning; since i moves forward, "%__"
		// becomes "__%".
		for (int i = 0; i < m_iLen - 1; i++)
		{
			if ((m_iType[i] == 2) && (m_iType[i + 1] == 1))
			{
				m_iType[i]     = 1;
				m_iType[i + 1] = 2;
			}
		}
	}
}
