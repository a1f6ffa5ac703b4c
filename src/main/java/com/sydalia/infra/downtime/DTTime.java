package com.sydalia.infra.downtime;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/***************************************************************************************
this class represents a specific point in time (with date+hour)
***************************************************************************************/
public class DTTime
{
	/**
	 * Mutable: the append methods change this value in place, so call duplicate() before changing
	 * a shared time.
	 */
	private long time;	// milliseconds since 1970

	public DTTime(long timeInMiliSince1970)
	{time = timeInMiliSince1970;}

	/*******************************************************************************
	converts the DBTime received to a java time (milliseconds from 1970 GMT time).
	the DBTime received is of the format : 2004-04-09T00:00:00.0.0Z (GMT)
	*******************************************************************************/
	public DTTime(String DBTime) throws PssInternalException
	{
		// Only ParseException is wrapped; other exceptions from parsing pass through.
		try
		{
			Timestamp stamp = PsDateFormat.parseGMT(DBTime);
			time = stamp.getTime();
		}
		catch (ParseException e)
		{
			throw new InfraException(e,"failed converting date string");
		}
	}

	public long getTime()
	{return time;}

	/*******************************************************************************
	converts the java time to a DBTime.
	returns the time according to GMT time as a string of the format : 2004-04-09T00:00:00.0.0Z (GMT)
	*******************************************************************************/
	public String toDBTime()
	{
		return PsDateFormat.formatGMT(time);
	}

	public void append(DTHour hour)
	{time += hour.getTimeMilliseconds();}

	/**
	 * Cast to long before multiplying to avoid int overflow. For 25 days, 25*86400000 =
	 * 2160000000, which exceeds Integer.MAX_VALUE.
	 */
	public void appendDays(int amount)
	{time += amount * (long)86400000;}

	/**
	 * Adds the other time's raw milliseconds, treating it as a duration such as DTHour.substract
	 * returns.
	 */
	public void append(DTTime other)
	{time += other.time;}

	public boolean before(DTTime other)
	{return getTime() < other.getTime();}

	public boolean after(DTTime other)
	{return getTime() > other.getTime();}

	public DTTime duplicate()
	{
		return new DTTime(getTime());
	}

	/**************************************************************************
	calculates the day since beginning of the week according to time zone GMT.
	the day numbers:
					sunday = 0 
					monday = 1
					.
					.
					.
					saturday = 6
	**************************************************************************/
	public int getWeekDay()
	{
		Date date = new Date(getTime());
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(date);
		// Calendar gives 1 (Sunday) to 7 (Saturday); minus 1 gives 0 to 6. GMT is used whatever
		// the default zone.
		return cal.get(Calendar.DAY_OF_WEEK) - 1;
	}

	public int getMonthDay()
	{
		Date date = new Date(getTime());
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(date);
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public void moveToNextMonthStart()
	{
		// Always moves at least one day, so a time already on the 1st moves to the next month's
		// 1st. Time of day is kept: Jan 1 10:00 becomes Feb 1 10:00.
		do
		{appendDays(1);}	
		while (getMonthDay() != 1);
	}
}
