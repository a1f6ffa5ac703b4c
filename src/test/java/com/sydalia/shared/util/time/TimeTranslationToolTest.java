/*
 * Checks TimeTranslationTool through its main method and its two conversion methods, with GMT as
 * the default zone and standard output captured in each test. -d turns date text into epoch
 * milliseconds and -l turns milliseconds back into text, and bad input gives -1, the text
 * Exception or a printed message instead of a thrown exception.
 */
package com.sydalia.shared.util.time;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TimeTranslationToolTest
{
	private TimeZone m_zone;
	private PrintStream m_out;
	private ByteArrayOutputStream m_buffer = new ByteArrayOutputStream();

	@Before
	public void setUp()
	{
		// GMT becomes the default zone so the expected numbers do not depend on the machine's
		// zone, and output is captured; tearDown restores both.
		m_zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		m_out = System.out;
		System.setOut(new PrintStream(m_buffer, true));
	}

	@After
	public void tearDown()
	{
		System.setOut(m_out);
		TimeZone.setDefault(m_zone);
	}

	private String run(String... args)
	{
		// Clears earlier output so each call returns only its own printed text, trimmed of the
		// line break.
		m_buffer.reset();
		TimeTranslationTool.main(args);
		return m_buffer.toString().trim();
	}

	@Test
	public void convertsBothWaysFromTheCommandLine()
	{
		// 1262304000500 is 2010-01-01 00:00:00 GMT plus 500 ms.
		assertEquals("1262304000500", run("-d", "2010-01-01 00:00:00.500"));
		// the time may come as a separate argument
		assertEquals("1262304000500", run("-d", "2010-01-01", "00:00:00.500"));
		// The reverse form prints the fraction without trailing zeros, as .5.
		assertEquals("2010-01-01 00:00:00.5", run("-l", "1262304000500"));
	}

	@Test
	public void padsDatesWithoutSecondsOrMilliseconds()
	{
		// Missing seconds count as :00, giving 60000 ms past midnight; with seconds and no
		// fraction the result is 61000 ms past it.
		assertEquals(1262304060000L, TimeTranslationTool.convert_Time_String_To_Long("2010-01-01 00:01"));
		assertEquals(1262304061000L, TimeTranslationTool.convert_Time_String_To_Long("2010-01-01 00:01:01"));
	}

	@Test
	public void reportsInvalidInputInsteadOfAResult()
	{
		// Text in another layout gives -1 and unparsable digits give Exception, without throwing.
		assertEquals(-1, TimeTranslationTool.convert_Time_String_To_Long("01/01/2010"));
		assertEquals("Exception", TimeTranslationTool.convert_Time_Long_To_String("12ab"));
		// An unknown flag and a flag without its value are reported on standard output.
		assertEquals("Unrecognized command type.", run("-x", "1"));
		assertEquals("Invalid number of parameters.", run("-l"));
	}

	@Test
	public void reportsAnUnknownFormatCodeAsAFailure()
	{
		// With NO_SECONDS as the format code, converting this text gives the failure value -1.
		assertEquals(-1, TimeTranslationTool.convert_Time_String_To_Long("2010-01-01 00:01", TimeTranslationTool.NO_SECONDS));
	}
}
