/*
 * Checks MultiLevelVersion on numeric level-by-level comparison, the inclusive range test, its two
 * inclusion checks, rejection of malformed text, and what its main method prints. Every case
 * builds versions through the helper v, so a parse failure reaches the test as
 * InvalidVersionException.
 */
package com.sydalia.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class MultiLevelVersionTest
{
	private static MultiLevelVersion v(String version) throws InvalidVersionException
	{
		return new MultiLevelVersion(version);
	}

	@Test
	public void mainPrintsThatTheLongerZeroPaddedVersionIncludesTheShorter()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Output goes to the buffer with autoflush so whatever main prints is captured, and the
		// finally block puts the real stream back even if main throws.
		System.setOut(new PrintStream(buffer, true));
		try
		{
			MultiLevelVersion.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// trim drops the line separator, so only the printed boolean is compared.
		assertEquals("true", buffer.toString().trim());
	}

	@Test
	public void comparesLevelByLevelNumericallyAndIgnoresTrailingZeros() throws Exception
	{
		assertEquals(0, v("8.01").compareTo(v("8.1.0.0")));
		// Levels compare as numbers, not as text: 9 is below 10 though the string "9" sorts after
		// "10".
		assertEquals(-1, v("8.9").compareTo(v("8.10")));
		// The first differing level decides, so 9 beats 8 whatever deeper levels follow.
		assertEquals(1, v("9").compareTo(v("8.99.99")));
		// A non-zero deeper level makes the longer version the greater one, and the reverse call
		// gives -1.
		assertEquals(1, v("8.0.0.1").compareTo(v("8")));
		assertEquals(-1, v("8").compareTo(v("8.0.0.1")));
	}

	@Test
	public void isBetweenIsInclusiveAndANullBoundIsOpen() throws Exception
	{
		// Both bounds count as inside: 8.1 equals the lower bound and 9.0 equals the upper one,
		// while 9.0.1 lies just past it.
		assertTrue(v("8.1").isBetween(v("8.1"), v("9")));
		assertTrue(v("9.0").isBetween(v("8.1"), v("9")));
		assertFalse(v("9.0.1").isBetween(v("8.1"), v("9")));
		// A null bound leaves that side unlimited, and with both bounds null any version is in
		// range.
		assertTrue(v("1").isBetween(null, v("9")));
		assertFalse(v("10").isBetween(null, v("9")));
		assertTrue(v("10").isBetween(v("9"), null));
		assertTrue(v("0").isBetween(null, null));
	}

	@Test
	public void includesNeedsZerosAboveTheIncludedLevelsUnlessOnlySpecifiedLevelsCount() throws Exception
	{
		assertTrue(v("8.0.1.0").includes(v("8.0.1")));
		assertFalse(v("8.0.1.2").includes(v("8.0.1")));
		assertTrue(v("8.0.1.2").includesSpecifiedLevel(v("8.0.1")));
		assertFalse(v("8.0.2").includesSpecifiedLevel(v("8.0.1")));
	}

	@Test(expected = InvalidVersionException.class)
	public void aNonNumericPartIsRejected() throws Exception
	{
		v("8.x.1");
	}

	@Test(expected = InvalidVersionException.class)
	public void anEmptyLastPartIsRejected() throws Exception
	{
		// A trailing dot leaves an empty final level, which is refused like a non-numeric one.
		v("8.");
	}
}
