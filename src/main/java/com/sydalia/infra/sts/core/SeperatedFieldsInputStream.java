/*
 * Splits a character stream into text fields, each ended by the $LF$ marker plus a newline.
 * Characters are read in fixed-size chunks into one buffer. getNextField gathers the unconsumed
 * part of that buffer in a StringBuilder until a separator appears; the offset and length fields
 * then record what remains after the returned field. The public getters add a mandatory check, a
 * numeric conversion or an exact-value check on top of that one reader, so each call consumes the
 * next field in stream order.
 */
package com.sydalia.infra.sts.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.InputStream;
import java.io.InputStreamReader;

public class SeperatedFieldsInputStream
{
	/**
	 * Every field, the last one included, must end with this marker. A plain newline inside a
	 * field stays part of the data.
	 */
	public static final String SEPARATOR = "$LF$\n";
	
	private InputStreamReader m_reader;
	/**
	 * Holds the last chunk read. Only the characters from m_lastReadOffset, m_lastReadLength long,
	 * are still unconsumed.
	 */
	private char[] m_lastReadBuffer;
	private int m_lastReadOffset;
	/**
	 * Zero when nothing is left, and -1 once the reader has reported end of stream.
	 */
	private int m_lastReadLength;
	private boolean m_eof;
	
	public SeperatedFieldsInputStream(InputStream stream, int initBufferSize) throws PssInternalException
	{	
	    m_reader = new EnhancedInputStream(stream).getReader();
	    // The initial size is the chunk size for every read. Longer fields are assembled across
	    // several reads.
	    m_lastReadBuffer = new char[initBufferSize];
	    m_lastReadLength = 0;
	    m_eof = false;
	}
	
	public SeperatedFieldsInputStream(InputStream stream) throws PssInternalException
	{
		this(stream, 200);
	}
	
	public String getNextField(boolean mandatory) throws PssInternalException
	{
		String result = getNextField();
	
		// At end of stream getNextField returns null, which is an error only when the field is
		// mandatory.
		if (mandatory && result == null)
			throw new InfraException(null, "missing mandatory field");
		
		return result;
	}
	
	public Integer getNextFieldAsInt(boolean mandatory) throws PssInternalException
	{
		String result = getNextField(mandatory);
		if (result == null)
			return null;
			
		// Non-numeric text makes the constructor throw NumberFormatException, which is not
		// wrapped.
		return new Integer(result);
	}
	
	public Long getNextFieldAsLong(boolean mandatory) throws PssInternalException
	{
		String result = getNextField(mandatory);
		if (result == null)
			return null;
			
		return new Long(result);
	}
	
	public String getNextFieldAndCheckValue(String checkValue, boolean madatory) throws PssInternalException
	{
		String result = getNextField(madatory);
		
		if (result == null)
			return null;
		
		// A null checkValue rejects every field that is present. A missing optional field returns
		// null before any comparison.
		if (checkValue == null || !result.equals(checkValue) )
			throw new InfraException(null, "invalid field value ("+result+") should have been ("+checkValue+")");
		
		return result;	
	}
	
	private String getNextField() throws PssInternalException
	{
		StringBuilder stringBuilder = new StringBuilder();
		
		while (true)
		{
			// Example: after the chunk "a$LF$\nb", the first call returns "a" and leaves offset 6
			// and length 1. The next call therefore starts its builder with "b" before reading
			// more.
			if (m_lastReadLength > 0)
				stringBuilder.append(m_lastReadBuffer, m_lastReadOffset, m_lastReadLength);	
			
			String field = getField(stringBuilder);
			if (field != null)
				return field;
			
			if (m_eof)
			{
				// If we have a half full pile - we will treat it as an exception.
				if (stringBuilder.length() > 0)
					throw new InfraException(null, "stream is corrupted");
				
				return null;
			}
				
			readBuffer();
		}
	}
	
	private String getField(StringBuilder stringBuilder)
	{
		int index = stringBuilder.indexOf(SEPARATOR);
		if (index == -1)
			return null;
			
		String field = stringBuilder.substring(0, index);
		
		index += SEPARATOR.length();
		
		//update internal buffer fields
		int newLastReadLength = stringBuilder.length() - index;  // string builder still contains new content
		// The builder's tail is always the unconsumed tail of the current chunk. Subtracting the
		// remaining length from the chunk end gives its new start, even when the field began in an
		// earlier chunk.
		int newLastReadOffset = m_lastReadOffset + m_lastReadLength - newLastReadLength; // m_lastReadOffset and m_lastReadLength still contains old values
		m_lastReadLength = newLastReadLength;
		m_lastReadOffset = newLastReadOffset;
		
		return field;
	}
	
	private void readBuffer() throws PssInternalException
	{
		try
		{
			// A -1 from read also stops the next pass from appending anything.
			m_lastReadLength = m_reader.read(m_lastReadBuffer);
		}
		catch(Exception e)
		{
			throw new InfraException(e, "error reading from stream");
		}
	
		m_lastReadOffset = 0;
		
		if (m_lastReadLength == -1)
			m_eof = true;
	}
	
	public void close() throws PssInternalException
	{
		try
		{
			m_reader.close();
		}
		catch (Exception e)
		{
			throw new InfraException(e, "error closing stream");
		}

	}
}
