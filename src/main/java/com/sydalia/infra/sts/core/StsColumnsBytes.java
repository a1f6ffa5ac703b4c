/*
 * Encodes a column header block as bytes: a COLUMNS_START field, one separator-ended field per
 * value and then a COLUMNS_END field. This is the layout the separated-fields reader splits. With
 * no values, only the two markers are written.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class StsColumnsBytes
{
	private static final String COLUMNS_START = "COLUMNS_START" + SeperatedFieldsInputStream.SEPARATOR;
	private static final String COLUMNS_END = "COLUMNS_END" + SeperatedFieldsInputStream.SEPARATOR;
	
	private byte[] m_data;
	
	public StsColumnsBytes(String... data) throws PssInternalException
	{
		setData(data);
	}
	
	private void setData(String[] data) throws PssInternalException
	{
		StringBuffer stringBuffer = new StringBuffer(COLUMNS_START);
		
		for(int i=0; i<data.length; i++)
		{
			stringBuffer.append(data[i]);
			stringBuffer.append(SeperatedFieldsInputStream.SEPARATOR);
		}
		
		stringBuffer.append(COLUMNS_END);
		m_data = EnhancedString.getBytes(stringBuffer.toString());
	}
	
	public byte[] getDataBytes()
	{
		return m_data;
	}

}
