/*
 * Checks ServerProperties as a comparator and as an equality key: sorting must bring one server's
 * entries together and equals must link them, and a second constructor argument of 0 clears the
 * non-upgraded-server delete-only flag.
 */
package com.sydalia.shared.util.harvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ServerPropertiesTest
{
	private static ServerProperties entry(String server, String source)
	{
		// Only server name and source path vary; the second argument 1 sets the delete-only flag
		// read in the second test.
		return new ServerProperties(server, 1, 3, source, "/dest", "dat", "stp", 100);
	}

	@Test
	public void sortingGroupsTheEntriesOfEachServer()
	{
		// ServersListMgr sorts with a bare ServerProperties and cuts a group wherever equals fails
		Object[] entries = { entry("b", "/1"), entry("a", "/1"), entry("b", "/2"), entry("a", "/2") };
		// A ServerProperties built with no arguments serves as the comparator.
		Arrays.sort(entries, new ServerProperties());
		assertEquals("a", ((ServerProperties)entries[0]).getServerName());
		assertTrue(entries[1].equals(entries[0]));
		assertFalse(entries[2].equals(entries[1]));
		assertTrue(entries[3].equals(entries[2]));
		// equals ignores the source path, and entries that are equal must share a hash code.
		assertEquals(entries[0].hashCode(), entries[1].hashCode());
	}

	@Test
	public void theSecondValueMarksAServerThatWasNotUpgraded()
	{
		assertTrue(entry("a", "/1").getProperties().getNonUpgradedServerDeleteOnly());
		// the harvester cache rebuilds entries with 0
		assertFalse(new ServerProperties("a", 0, 3, "/1", "/dest", "dat", "stp", 100).getProperties().getNonUpgradedServerDeleteOnly());
	}
}
