/*
 * Checks how support matrix versions become padded number strings that compare correctly when
 * parsed as doubles. getFromToVersion turns a range or a single version into from and to bounds,
 * and convertDottedVersion pads each sub version. The last test checks that I3Product.compareTo
 * stays antisymmetric when one product has no version.
 */
package com.sydalia.autodiscovery.supportMatrix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SupportMatrixUtilsTest
{
	@Test
	public void rangeGivesPaddedFromAndToVersions()
	{
		String[] range = SupportMatrixUtils.getFromToVersion("6.8.2-6.9.x");
		assertArrayEquals(new String[] {"6.080020", "6.090990"}, range);
		// The bounds are only useful if their numeric order follows the version order, which is
		// checked here.
		assertTrue(Double.parseDouble(range[0]) < Double.parseDouble(range[1]));
	}

	@Test
	public void wildcardIsZeroAsLowerBoundAndNinetyNineAsUpperBound()
	{
		// The x becomes the lowest slot value in the from bound and the highest in the to bound,
		// so 8.10.7 builds fall between them.
		assertArrayEquals(new String[] {"8.100070000", "8.100070990"}, SupportMatrixUtils.getFromToVersion("8.10.7.x"));
	}

	@Test
	public void subVersionsOrderNumerically()
	{
		// 6.10 is newer than 6.9, which the padded form keeps when compared as numbers
		double v69 = Double.parseDouble(SupportMatrixUtils.convertDottedVersion("6.9"));
		double v610 = Double.parseDouble(SupportMatrixUtils.convertDottedVersion("6.10"));
		assertTrue(v69 < v610);
		// a leading zero scales by 1000: "05" is below "5"
		assertEquals("7.005", SupportMatrixUtils.convertDottedVersion("7.05"));
		assertEquals("7.050", SupportMatrixUtils.convertDottedVersion("7.5"));
	}

	@Test
	public void singleVersionNullAndUndottedInputs()
	{
		assertArrayEquals(new String[] {"6.050010", "6.050010"}, SupportMatrixUtils.getFromToVersion("6.5.1"));
		// Null input gives two null bounds rather than an exception.
		assertArrayEquals(new String[] {null, null}, SupportMatrixUtils.getFromToVersion(null));
		// A version without dots is returned unpadded as both bounds.
		assertArrayEquals(new String[] {"12", "12"}, SupportMatrixUtils.getFromToVersion("12"));
		// a sub version that is not a number empties the result
		assertEquals("", SupportMatrixUtils.convertDottedVersion("6.a"));
	}

	@Test
	public void nonNumericMiddleSubVersionEmptiesTheWholeResult()
	{
		assertEquals("", SupportMatrixUtils.convertDottedVersion("6.a.1"));
	}

	@Test
	public void productWithoutVersionOrdersOppositeWaysAgainstAVersionedOne()
	{
		I3Product noVersion = new I3Product();
		noVersion.setI3ProdName("a");
		I3Product versioned = new I3Product();
		versioned.setI3ProdName("b");
		versioned.setI3Version("7.5");
		// Only the signs are compared: whichever way the versioned and unversioned products order,
		// the two directions must disagree.
		assertEquals(-Integer.signum(versioned.compareTo(noVersion)), Integer.signum(noVersion.compareTo(versioned)));
	}
}
