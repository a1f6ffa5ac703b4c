package com.sydalia.infra.cli.drivers.settingsadmin.locations;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationIpRangeTest
{
	@Test
	public void overlapConflictsNestingOnlyWhenAsked()
	{
		// partial overlap, sharing only the inclusive end
		assertTrue(LocationIpRange.isConflicting(10, 20, 20, 30, false));
		// disjoint ranges
		assertFalse(LocationIpRange.isConflicting(10, 19, 20, 30, false));
		// identical ranges
		assertTrue(LocationIpRange.isConflicting(10, 20, 10, 20, false));
		// nested either way: allowed unless nesting counts
		assertFalse(LocationIpRange.isConflicting(12, 18, 10, 20, false));
		assertFalse(LocationIpRange.isConflicting(10, 30, 10, 20, false));
		assertTrue(LocationIpRange.isConflicting(12, 18, 10, 20, true));
	}
}
