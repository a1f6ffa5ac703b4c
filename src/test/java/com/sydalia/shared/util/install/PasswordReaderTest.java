/*
 * Checks PasswordReader.readAndVerifyPassword against scripted console input, with System.in and
 * System.out swapped for a line-at-a-time stream and a buffer and restored in finally blocks. A
 * mismatched pair makes it print the mismatch message and ask again, and end of input yields null.
 */
package com.sydalia.shared.util.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PasswordReaderTest
{
	/**
	 * Hands out one line per read, as a console does.
	 */
	private static class ConsoleInput extends InputStream
	{
		private byte[] m_data;
		private int    m_position = 0;

		ConsoleInput(String data)
		{
			m_data = data.getBytes();
		}

		@Override
		public int read()
		{
			// Returns each byte in turn and -1 once all are used.
			return m_position < m_data.length ? m_data[m_position++] : -1;
		}

		/**
		 * Copies up to and including the next newline, so a buffered reader gets one line per read
		 * as from a terminal, and returns -1 when nothing is left.
		 */
		@Override
		public int read(byte[] buffer, int offset, int length)
		{
			int count = 0;
			while (count < length && m_position < m_data.length)
			{
				buffer[offset + count++] = m_data[m_position];
				if (m_data[m_position++] == '\n')
				{
					break;
				}
			}
			return count == 0 ? -1 : count;
		}
	}

	@Test
	public void asksAgainUntilBothEntriesMatch()
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// The first pair, one and two, differs; the second pair matches.
		System.setIn(new ConsoleInput("one\ntwo\nsame\nsame\n"));
		System.setOut(new PrintStream(buffer, true));
		String password;
		try
		{
			password = PasswordReader.readAndVerifyPassword("Enter: ", "Retype: ", "Passwords differ!");
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("same", password);
		String printed = buffer.toString();
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one counts
		// occurrences: one mismatch message and two retype prompts.
		assertEquals(1, printed.split("Passwords differ!", -1).length - 1);
		assertEquals(2, printed.split("Retype: ", -1).length - 1);
	}

	@Test
	public void endOfInputGivesNoPassword()
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		// Empty input ends at the first read, so no password can be read.
		System.setIn(new ConsoleInput(""));
		System.setOut(new PrintStream(new ByteArrayOutputStream(), true));
		try
		{
			assertNull(PasswordReader.readAndVerifyPassword("Enter: ", "Retype: ", "Passwords differ!"));
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
	}
}
