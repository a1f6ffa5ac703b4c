package com.sydalia.infra.sts.core.collector;

import java.util.Comparator;

/**
 * Orders units by the start time of their slice: oldest first when ascending, else newest first.
 * A unit id that cannot be read sorts as time 0.
 */
public class UniqueIdCompare implements Comparator<UnitForSend>
{
	private boolean m_ascending;

	public UniqueIdCompare(boolean ascending)
	{
		m_ascending = ascending;
	}

	@Override
	public int compare(UnitForSend first, UnitForSend second)
	{
		int result = Long.compare(getSliceTime(first), getSliceTime(second));
		return m_ascending ? result : -result;
	}

	private static long getSliceTime(UnitForSend unit)
	{
		try
		{
			return StsQueue.getSliceTime(unit.getId());
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
