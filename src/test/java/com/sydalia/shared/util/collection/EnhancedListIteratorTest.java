/*
 * Checks that EnhancedListIterator walks a list in either direction and yields nothing for an
 * empty list.
 */
package com.sydalia.shared.util.collection;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class EnhancedListIteratorTest
{
	/**
	 * Drains a fresh iterator using only hasNext and next, so the result shows the visiting order
	 * the direction flag gives.
	 */
	private static List<String> walk(List<String> list, boolean forward)
	{
		List<String> result = new ArrayList<String>();
		EnhancedListIterator<String> iterator = new EnhancedListIterator<String>(list, forward);
		while (iterator.hasNext())
		{
			result.add(iterator.next());
		}
		return result;
	}

	@Test
	public void walksForwardOrBackward()
	{
		// agents start in order and stop in reverse; installers roll back in reverse
		List<String> list = Arrays.asList("a", "b", "c");
		assertEquals(list, walk(list, true));
		assertEquals(Arrays.asList("c", "b", "a"), walk(list, false));
		// An empty list yields no elements even when walked backwards.
		assertEquals(0, walk(new ArrayList<String>(), false).size());
	}
}
