package com.sydalia.infra.upgrade.v950ToV951;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole input stream into a string.
 */
public class UpgradeStringStream
{
	
	private InputStream m_input = null;
	/**
	 * By default the stream is closed after reading.
	 */
	private boolean m_closeInputOnEnd = true;
	
	/**
	 * Constructor
	 * @param in input stream
	 */
	public UpgradeStringStream(InputStream in)
	{
		m_input = in;
	}
	
	/**
	 * whether to close the m_input in the class when done
	 *
	 * @param  close whether to close in
	 */
	public void setCloseInputOnEnd(boolean close)
	{
		m_closeInputOnEnd = close;
	}

	/**
	 * Get string on stream
	 * @return the read string
	 */
	public String loadAllToString() throws IOException
	{
		StringBuilder strbuf = new StringBuilder();
		loadAllToStringBuffer(strbuf);
		return strbuf.toString();
	}
	
	 /**
	  * Load stream data into the given builder, decoded as UTF-8
	  *
	  * @param builder the builder to load into
	  */ 
	public void loadAllToStringBuffer(StringBuilder builder) throws IOException
	{
		byte[] buffer = new byte[4096];	
		
		int n;
		// Decoded once at the end, so a character split between two reads stays whole.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{
			while ((n = m_input.read(buffer)) != -1)
			{   
				bytes.write(buffer, 0, n);
			}
			builder.append(new String(bytes.toByteArray(), "UTF-8"));
		}
		finally
		{
			// The stream is closed once reading ends, even if it fails.
			if (m_closeInputOnEnd)
			{
				m_input.close();
			}
		}
	}
}
