package com.sydalia.infra.communication.core.streams.crypt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The "simple" crypt type: every byte is mixed with a key stream made of the message code bytes
 * and the byte position, so both sides of one message code read what the other wrote.
 * SimpleCryptInputStream reverses it.
 */
public class SimpleCryptOutputStream extends OutputStream
{
	private OutputStream m_stream;
	private byte[] m_key;
	private long m_position = 0;

	public SimpleCryptOutputStream(OutputStream orig, String msgCode)
	{
		m_stream = orig;
		m_key = getKey(msgCode);
	}

	static byte[] getKey(String msgCode)
	{
		if (msgCode == null || msgCode.length() == 0)
			throw new IllegalArgumentException("message code is needed for simple crypt");
		return msgCode.getBytes(StandardCharsets.UTF_8);
	}

	static int mask(byte[] key, long position)
	{
		return (key[(int) (position % key.length)] + (int) position * 31 + 0x5a) & 0xff;
	}

	public void write(int b) throws IOException
	{
		m_stream.write((b ^ mask(m_key, m_position++)) & 0xff);
	}

	public void write(byte[] buffer, int off, int len) throws IOException
	{
		if (len == 0) return;
		byte[] crypted = new byte[len];
		for (int i = 0; i < len; i++)
			crypted[i] = (byte) (buffer[off + i] ^ mask(m_key, m_position++));
		m_stream.write(crypted, 0, len);
	}

	@Override
	public void flush() throws IOException
	{
		m_stream.flush();
	}

	@Override
	public void close() throws IOException
	{
		m_stream.close();
	}
}
