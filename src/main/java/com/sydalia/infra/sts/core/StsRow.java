/*
 * A row of string values, written as a ROW marker field followed by one separator-ended field per
 * value.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.PssInternalException;

import java.io.PrintStream;
import java.util.Arrays;

public class StsRow
{	
	public static final String ROW = "ROW";
	protected static final String ROW_WITH_SEPERATOR = ROW+SeperatedFieldsInputStream.SEPARATOR;
	
	private String[] m_data;
	
	public StsRow(String... data) throws PssInternalException
	{
		// The row keeps a copy, so later changes to the caller's array do not alter it. getData,
		// however, returns the internal array itself.
		m_data =  Arrays.copyOf(data, data.length);
	}
	
	public void print(PrintStream pout) throws PssInternalException
	{
		pout.print(ROW_WITH_SEPERATOR);
		for (String data : m_data)
			pout.print(data+SeperatedFieldsInputStream.SEPARATOR);
	}
	
	public String[] getData()
	{
		return m_data;
	}
}
