/*
 * A row that is encoded straight into bytes instead of keeping its values. The ROW marker and the
 * separated fields are appended to a caller-supplied StringBuffer, and the whole buffer content is
 * then encoded. A buffer shared across rows therefore yields bytes that cover every row written to
 * it so far. addRowsPrefix and addRowsSuffix wrap the bytes in ROWS_START and ROWS_END marker
 * fields, and getData returns null.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class StsRowBytes extends StsRow
{
	private static final String ROWS_START = "ROWS_START" + SeperatedFieldsInputStream.SEPARATOR;
	private static final String ROWS_END = "ROWS_END" + SeperatedFieldsInputStream.SEPARATOR;
	
	private byte[] m_data;
	private static char[] ROW_WITH_SEPERATOR_CHARS;
	private static char[] SEPERATOR_CHARS;
	
	
	/**
	 * The marker strings are converted once, at class load, into char arrays that append the same
	 * characters.
	 */
	static 
	{
		ROW_WITH_SEPERATOR_CHARS = new char[ROW_WITH_SEPERATOR.length()];
		ROW_WITH_SEPERATOR.getChars(0, ROW_WITH_SEPERATOR.length(), ROW_WITH_SEPERATOR_CHARS, 0);
		
		SEPERATOR_CHARS = new char[SeperatedFieldsInputStream.SEPARATOR.length()];
		SeperatedFieldsInputStream.SEPARATOR.getChars(0, SeperatedFieldsInputStream.SEPARATOR.length(), SEPERATOR_CHARS, 0); 
		
	}
	
	public StsRowBytes(StringBuffer stringBuffer,String... data) throws PssInternalException
	{
		// The parent gets no values, so its inherited print writes only the ROW marker.
		super();
		setData(data, stringBuffer);
	}
	
	private void setData(String[] data, StringBuffer stringBuffer) throws PssInternalException
	{	
		stringBuffer.append(ROW_WITH_SEPERATOR_CHARS);
		
		for(int i=0; i<data.length; i++)
		{
			stringBuffer.append(data[i]);
			stringBuffer.append(SEPERATOR_CHARS);
		}		
		
		// The bytes cover everything in the buffer, including any text appended before this row.
		m_data = EnhancedString.getBytes(stringBuffer.toString());
	}
	
	public void addRowsPrefix() throws PssInternalException
	{
		// copy the prefix bytes
		byte[] prefixBytes = EnhancedString.getBytes(ROWS_START);
		// Each call prepends one more marker, so calling it twice writes ROWS_START twice.
		byte[] newData = new byte[m_data.length+prefixBytes.length];
		System.arraycopy(prefixBytes, 0, newData, 0, prefixBytes.length);
		
		// copy the data bytes
		System.arraycopy(m_data, 0, newData, prefixBytes.length, m_data.length);
		m_data = newData;
	}
	
	public void addRowsSuffix() throws PssInternalException
	{
		// copy the original data bytes
		byte[] sufixBytes = EnhancedString.getBytes(ROWS_END);
		// The result is the current bytes followed by the ROWS_END field; each call appends one
		// more marker.
		byte[] newData = new byte[m_data.length+sufixBytes.length];
		System.arraycopy(m_data, 0, newData, 0, m_data.length);
		
		// copy the suffix bytes
		System.arraycopy(sufixBytes, 0, newData, m_data.length, sufixBytes.length);
		m_data = newData;
	}
	
	public byte[] getDataBytes()
	{
		return m_data;
	}
	
	public String[] getData()
	{
		return null;
	}
}
