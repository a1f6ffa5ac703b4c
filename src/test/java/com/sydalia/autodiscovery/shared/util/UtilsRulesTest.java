/*
 * Checks two utility rules. A version shorter than its pattern does not match, whether the pattern
 * ends in an x wildcard or a plus minimum. Temporary file names generated by one thread are
 * distinct.
 */
package com.sydalia.autodiscovery.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class UtilsRulesTest
{
	@Test
	public void versionRulesRefuseVersionsShorterThanTheirPattern()
	{
		assertTrue(StringUtils.isMatch("2.3.15", "2.3.x"));
		assertFalse(StringUtils.isMatch("2", "2.3.x"));
		assertTrue(StringUtils.isMatch("2.3", "2.1+"));
		assertFalse(StringUtils.isMatch("2", "2.1+"));
	}

	@Test
	public void temporaryFileNamesOfOneThreadNeverRepeat()
	{
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < 1000; i++)
			names.add(FileUtils.generateUniqueFileName());
		// The set reaches 1000 only if all 1000 names differ.
		assertEquals(1000, names.size());
	}
}
