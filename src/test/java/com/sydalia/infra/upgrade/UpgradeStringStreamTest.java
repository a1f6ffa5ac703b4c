/*
 * Feeds UpgradeStringStream from SlowStream, a filter that gives at most 7 bytes per read and
 * records whether it was closed. The tests check that multi-byte characters cut across reads
 * decode whole, and that read errors reach the caller. They also check that the input is closed at
 * the end and after a failure, unless setCloseInputOnEnd(false) was called. The last test runs a
 * real shell command through UpgradeCommand that writes much more to stderr than to stdout, under
 * a 60-second timeout, and expects both outputs back.
 */
package com.sydalia.infra.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.upgrade.v901ToV950.extract.UpgradeCommand;
import com.sydalia.infra.upgrade.v950ToV951.UpgradeStringStream;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/**
 * The upgrade tools read the output of the commands they run through UpgradeStringStream.
 */
public class UpgradeStringStreamTest
{
	/** Hands out at most 7 bytes a read, like a pipe, and tells whether it was closed. */
	private static class SlowStream extends FilterInputStream
	{
		/**
		 * Set by close so tests can tell whether the reader closed the input it was given.
		 */
		boolean m_closed;

		SlowStream(byte[] data)
		{
			super(new ByteArrayInputStream(data));
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException
		{
			// Caps each read at 7 bytes. In UTF-8 "é€" is 2 plus 3 bytes, so the first read gets
			// é€é and the second gets €é plus two of the next €'s three bytes, ending
			// mid-character.
			return super.read(buffer, offset, Math.min(length, 7));
		}

		@Override
		public void close() throws IOException
		{
			m_closed = true;
			super.close();
		}
	}

	@Test
	public void multiByteTextSplitBetweenReadsStaysWhole() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// 3000 pairs make 15000 bytes, so reads end at many different character offsets.
		for (int i = 0; i < 3000; i++)
			text.append("é€");
		SlowStream in = new SlowStream(text.toString().getBytes("UTF-8"));

		assertEquals(text.toString(), new UpgradeStringStream(in).loadAllToString());
		assertTrue("closed by default", in.m_closed);
	}

	@Test
	public void streamClosedWhenReadFails() throws Exception
	{
		SlowStream in = new SlowStream("extract ok".getBytes("UTF-8"))
		{
			@Override
			public int read(byte[] buffer, int offset, int length) throws IOException
			{
				// Every read fails; the anonymous subclass keeps SlowStream's close tracking.
				throw new IOException("pipe broken");
			}
		};
		try
		{
			new UpgradeStringStream(in).loadAllToString();
			fail("the read error is not passed on");
		}
		catch (IOException e)
		{
			assertEquals("pipe broken", e.getMessage());
		}
		// The input is closed on the failure path as well.
		assertTrue(in.m_closed);
	}

	@Test
	public void streamLeftOpenOnRequest() throws Exception
	{
		SlowStream in = new SlowStream("extract ok".getBytes("UTF-8"));
		UpgradeStringStream reader = new UpgradeStringStream(in);
		// The caller keeps ownership, so the input must stay open after the string is loaded.
		reader.setCloseInputOnEnd(false);
		assertEquals("extract ok", reader.loadAllToString());
		assertFalse(in.m_closed);
	}

	@Test(timeout = 60000)
	public void aCommandFillingItsStderrPipeBeforeItsStdoutEnds() throws Exception
	{
		// Sends 200000 'e' bytes to stderr before "done" reaches stdout, so the command only ends
		// if its stderr is read while it runs.
		UpgradeCommand command = new UpgradeCommand("head -c 200000 /dev/zero | tr '\\0' e >&2; echo done");
		command.run();
		// getAllResult gives stdout, then an empty line, then stderr.
		assertEquals("done\n\n" + "e".repeat(200000), command.getAllResult());
	}
}
