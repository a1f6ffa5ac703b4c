/*
 * Checks that PsDateFormat writes and reads GMT text the same way whatever the JVM's default zone
 * is, accepts shorter date forms and one-digit fractions, and refuses malformed input with
 * ParseException.
 */
package com.sydalia.shared.util;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.TimeZone;

import org.junit.Test;

public class PsDateFormatTest
{
	private static final long TIME = 1262314861250L; // 2010-01-01 03:01:01.250 GMT

	@Test
	public void gmtTextRoundTripsWhateverTheLocalZone() throws Exception
	{
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is nine hours ahead of GMT with no daylight saving, so the local forms read 12:01
		// where the GMT forms read 03:01; the finally block restores the default zone for later
		// tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try
		{
			assertEquals("2010-01-01 03:01:01.250", PsDateFormat.formatGMT(TIME));
			assertEquals("2010-01-01 03:01:01", PsDateFormat.formatGMTNoMilliseconds(TIME));
			assertEquals("2010-01-01 12:01:01.250", PsDateFormat.format(TIME));
			assertEquals(TIME, PsDateFormat.parseGMT(PsDateFormat.formatGMT(TIME)).getTime());
			assertEquals(TIME, PsDateFormat.parse("2010-01-01 12:01:01.250").getTime());
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void readsTheShorterFormsAndTimestampFractions() throws Exception
	{
		// a database timestamp prints one fraction digit: ".5" is half a second
		Timestamp stamp = PsDateFormat.parseGMT("2010-01-01 03:01:01.5");
		// .5 is 500 ms, which is 250 ms past the .250 in TIME, and the nanos field keeps the whole
		// fraction.
		assertEquals(TIME + 250, stamp.getTime());
		assertEquals(500000000, stamp.getNanos());
		// Missing seconds read as zero, so 03:01:00 is 1250 ms before TIME; with no time at all it
		// is midnight, 3 h 1 min 1.250 s, that is 10861250 ms, earlier.
		assertEquals(TIME - 1250, PsDateFormat.parseGMT("2010-01-01 03:01").getTime());
		assertEquals(TIME - 10861250, PsDateFormat.parseGMT("2010-01-01").getTime());
	}

	@Test
	public void rejectsTextThatIsNotADate()
	{
		// Month 13, a comma before the fraction, a dot with no digits, empty text and null must
		// all end in ParseException; a parsed result raises AssertionError and any other exception
		// also fails the test.
		for (String text : new String[] { "2010-13-01 00:00:00", "2010-01-01 00:00:00,5", "2010-01-01 00:00:00.", "", null })
		{
			try
			{
				PsDateFormat.parseGMT(text);
				throw new AssertionError("parsed " + text);
			}
			catch (ParseException e)
			{
			}
		}
	}
}
