package com.sydalia.shared.util.hash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The loader classes the DDML generators write are named after this hash, so it must give the
 * same value in every JVM and release.
 */
public class ConsistentHashValueTest
{
	@Test
	public void sameValueEverywhere()
	{
		assertEquals("cbf29ce484222325", Long.toHexString(ConsistentHashValue.getHashValue("")));
		assertEquals("af63dc4c8601ec8c", Long.toHexString(ConsistentHashValue.getHashValue("a")));
		assertEquals("85944171f73967e8", Long.toHexString(ConsistentHashValue.getHashValue("foobar")));
	}
}
