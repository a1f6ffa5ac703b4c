/*
 * Reads a whole input stream into a string, decoding each 4096-byte chunk as UTF-8, and by default
 * closes the input when reading ends.
 */
package com.sydalia.infra.upgrade.v901ToV950.extract;

import java.io.IOException;
import java.io.InputStream;

public class UpgradeStringStream 
{
	private InputStream m_input = null;
	private boolean m_closeInputOnEnd = true;
	
	public UpgradeStringStream(InputStream in) 
	{
		m_input = in;
	}
	
	public void setCloseInputOnEnd(boolean close)
	{
		m_closeInputOnEnd = close;
	}

	public String loadAllToString() throws IOException
	{
		StringBuilder strbuf = new StringBuilder();
		loadAllToStringBuffer(strbuf);
		return strbuf.toString();
	}

	public void loadAllToStringBuffer(StringBuilder builder) throws IOException
	{
		byte[] buffer = new byte[4096];
		int n;
		try
		{
			while ((n = m_input.read(buffer)) != -1)
			{
				builder.append(new String(buffer, 0, n, "UTF-8"));
			}
		}
		finally
		{
			// Runs in finally, so the input is also closed when a read throws, unless closing was
			// turned off.
			if (m_closeInputOnEnd)
				m_input.close();
		}
	}

}
