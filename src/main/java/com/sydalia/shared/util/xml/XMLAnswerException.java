/*
 * Internal exception that carries an error code and a message, plus an external code that stays 0
 * when the two-argument constructor is used.
 */
package com.sydalia.shared.util.xml;

import com.sydalia.shared.exception.PssInternalException;

public class XMLAnswerException extends PssInternalException
{
	private int m_externalCode = 0;

	public XMLAnswerException(int code, int externalCode, String msg)
	{
		this(code, msg);
		m_externalCode = externalCode;
	}

	public XMLAnswerException(int code, String msg)
	{
		super(code, msg);
	}

	public int getExternalCode()
	{
		return this.m_externalCode;
	};
}
