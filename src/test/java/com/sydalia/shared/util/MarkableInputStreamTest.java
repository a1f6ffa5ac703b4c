/*
 * Checks that MarkableInputStream supports mark and reset over a stream that does not. It reads
 * from its own buffer after a reset, even into arrays smaller than what was buffered, and skips
 * past the mark window correctly.
 */
package com.sydalia.shared.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class MarkableInputStreamTest
{
	/**
	 * Wraps bytes in a stream that reports no mark support, so MarkableInputStream must buffer the
	 * marked bytes itself.
	 */
	private static InputStream unmarkable(byte[] data)
	{
		return new FilterInputStream(new ByteArrayInputStream(data))
		{
			@Override
			public boolean markSupported()
			{
				return false;
			}
		};
	}

	@Test
	public void readsBufferedBytesIntoASmallerArrayAfterReset() throws Exception
	{
		MarkableInputStream stream = new MarkableInputStream(unmarkable("abcdefgh".getBytes("US-ASCII")));
		// Six bytes are read under the mark and then reset, so the next reads must come from the
		// buffer.
		stream.mark(100);
		byte[] first = new byte[6];
		assertEquals(6, stream.read(first));
		stream.reset();
		byte[] small = new byte[2];
		// After the reset a 2-byte array gets "ab", then "cd". The buffered six bytes are served
		// in pieces, not all at once.
		assertEquals(2, stream.read(small));
		assertEquals("ab", new String(small, "US-ASCII"));
		assertEquals(2, stream.read(small, 0, 2));
		assertEquals("cd", new String(small, "US-ASCII"));
	}

	@Test
	public void skipBeyondTheMarkWindowSkipsThatManyBytes() throws Exception
	{
		MarkableInputStream stream = new MarkableInputStream(unmarkable("abcdefghijklmnop".getBytes("US-ASCII")));
		// The mark allows 8 bytes. The two reads use 6 of them, and the skip of 8 goes past the
		// window.
		stream.mark(8);
		assertEquals(4, stream.read(new byte[4]));
		assertEquals(2, stream.read(new byte[2]));
		// The skip moves from position 6 to 14 and reports all 8 bytes skipped.
		assertEquals(8, stream.skip(8));
		// Position 14 of "abcdefghijklmnop" is 'o', which shows the skip moved exactly 8 bytes.
		assertEquals('o', stream.read());
	}
}
