/*
 * Checks that DateUtil's hour and minute additions move a Timestamp by the exact number of
 * milliseconds.
 */
package com.sydalia.shared.util.time;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

public class DateUtilTest
{
	private static final Timestamp START = Timestamp.valueOf("2010-01-01 00:00:00.0");

	@Test
	public void addHoursMovesByExactlyTheHours()
	{
		// 3 hours are 10800000 ms; the long literal keeps the product out of int arithmetic.
		assertEquals(START.getTime() + 3 * 3600000L, DateUtil.addHours(START, 3).getTime());
	}

	@Test
	public void addMinutesTakesCountsBeyondAMonth()
	{
		// 50,000 minutes are past what an int of milliseconds holds
		assertEquals(START.getTime() + 50000 * 60000L, DateUtil.addMinutes(START, 50000).getTime());
	}
}
