package com.sydalia.shared.util.string;

import java.util.Comparator;

/**
 * Orders strings alphabetically without regard to case.
 */
public class IgnroeCaseComparator implements Comparator<String>
{
	@Override
	public int compare(String first, String second)
	{
		return first.compareToIgnoreCase(second);
	}
}
