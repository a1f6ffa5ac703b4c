/*
 * Undoes SimpleCryptOutputStream by applying the same position mask again with the message code
 * key.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what SimpleCryptOutputStream wrote for the same message code.
 */
public class SimpleCryptInputStream extends InputStream
{
	private InputStream m_stream;
	private byte[] m_key;
	/**
	 * Counts the bytes read so far. It must match the writer's count, so reading has to start at
	 * the stream's first byte.
	 */
	private long m_position = 0;

	public SimpleCryptInputStream(InputStream orig, String msgCode)
	{
		m_stream = orig;
		m_key = SimpleCryptOutputStream.getKey(msgCode);
	}

	public int read() throws IOException
	{
		int b = m_stream.read();
		if (b == -1) return -1;
		return (b ^ SimpleCryptOutputStream.mask(m_key, m_position++)) & 0xff;
	}

	public int read(byte[] buffer, int off, int len) throws IOException
	{
		// Only the amount actually read advances the position; an end-of-stream -1 skips the loop.
		int amount = m_stream.read(buffer, off, len);
		for (int i = 0; i < amount; i++)
			buffer[off + i] = (byte) (buffer[off + i] ^ SimpleCryptOutputStream.mask(m_key, m_position++));
		return amount;
	}

	public int available() throws IOException
	{
		return m_stream.available();
	}

	public void close() throws IOException
	{
		m_stream.close();
	}
}
