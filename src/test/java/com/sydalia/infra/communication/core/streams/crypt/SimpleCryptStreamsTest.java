/*
 * Writes a fixed message through SimpleCryptOutputStream under a message code and reads it back
 * through SimpleCryptInputStream. The tests check that the output keeps the length but not the
 * bytes, that the plain text comes back, that the bytes do not depend on write sizes but do depend
 * on the code, and that an empty code is refused.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/**
 * The "simple" crypt type of the communication: what one side writes for a message code the
 * other side reads back for the same code.
 */
public class SimpleCryptStreamsTest
{
	/**
	 * Mixes ASCII with é and è, which take two bytes each in UTF-8, plus extra text so that the
	 * message runs past the key length.
	 */
	private static final byte[] PLAIN = ("<requests><request id=\"1\" type=\"get\"><path>/registry/products</path></request></requests>"
		+ "\u00e9\u00e8 and more text to pass the key length").getBytes(StandardCharsets.UTF_8);

	/**
	 * Writes either byte by byte or in two chunks split at byte 10, then closes the stream before
	 * the target is read.
	 */
	private static byte[] crypt(String msgCode, boolean byteByByte) throws Exception
	{
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		SimpleCryptOutputStream out = new SimpleCryptOutputStream(target, msgCode);
		if (byteByByte)
			for (byte b : PLAIN)
				out.write(b);
		else
		{
			out.write(PLAIN, 0, 10);
			out.write(PLAIN, 10, PLAIN.length - 10);
		}
		out.close();
		return target.toByteArray();
	}

	/**
	 * Reads the first byte with read() and the rest in 7-byte reads, so both read paths are
	 * exercised; after the end, read() must keep giving -1.
	 */
	private static byte[] decrypt(byte[] crypted, String msgCode) throws Exception
	{
		SimpleCryptInputStream in = new SimpleCryptInputStream(new ByteArrayInputStream(crypted), msgCode);
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.write(in.read());
		byte[] buffer = new byte[7];
		int amount;
		while ((amount = in.read(buffer, 0, buffer.length)) != -1)
			result.write(buffer, 0, amount);
		assertEquals(-1, in.read());
		in.close();
		return result.toByteArray();
	}

	@Test
	public void messageRoundTripsForItsMessageCode() throws Exception
	{
		byte[] crypted = crypt("in-registry", false);
		// Equal lengths mean the stream adds no header or padding.
		assertEquals(PLAIN.length, crypted.length);
		assertFalse(Arrays.equals(PLAIN, crypted));
		assertArrayEquals(PLAIN, decrypt(crypted, "in-registry"));
	}

	@Test
	public void theKeyStreamFollowsTheBytePositionWhateverTheWriteSizes() throws Exception
	{
		assertArrayEquals(crypt("in-registry", false), crypt("in-registry", true));
		// A different message code gives different bytes, and decrypting with the wrong code does
		// not give back the plain text.
		assertFalse(Arrays.equals(crypt("in-registry", false), crypt("in-cli-handler", false)));
		assertFalse(Arrays.equals(PLAIN, decrypt(crypt("in-registry", false), "in-cli-handler")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void aMessageCodeIsNeeded() throws Exception
	{
		// An empty message code must throw IllegalArgumentException already in the constructor.
		new SimpleCryptOutputStream(new ByteArrayOutputStream(), "");
	}
}
