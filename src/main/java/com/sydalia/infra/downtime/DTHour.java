/*
 * Holds a time of day parsed from "HH:MM" or "HH:MM:SS" and converts it to milliseconds since
 * midnight, which substract and append use to move between hours and durations.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/***************************************************************************************
class for a specific time during the day, without a specific date
***************************************************************************************/
public class DTHour
{
	private int m_hour;
	private int m_minutes;
	private int m_seconds;

	public DTHour(String text) throws PssInternalException
	{
		if (text == null)
			throw new InfraException(null,"hour received is null");
		if (text.length() < 5)
			throw new InfraException(null,"invalid hour string length (" + text.length() + ") string was(" + text + ")");
		// Only the digit positions are read and the separators are not checked; "07:30" gives 7,
		// 30 and seconds "00".
		String hourStr = text.substring(0,2);
		String minStr = text.substring(3,5);
		String secStr = "00";
		if (text.length() == 8) // decode seconds
			secStr = text.substring(6,8);
		else // no seconds
			if (text.length() != 5)
				throw new InfraException(null,"invalid hour string length (" + text.length() + ") string was(" + text + ")");
		
		m_hour = new Integer(hourStr);
		m_minutes = new Integer(minStr);
		m_seconds = new Integer(secStr);
	}

	public long getTimeMilliseconds()
	{
		// Example: 01:02:03 gives (60+2)*60+3 = 3723 seconds, returned as 3723000.
		int total = (m_hour*60 + m_minutes)*60 + m_seconds;
		return (long)total*(long)1000;
	}

	@Override
	public String toString()
	{
		return makeLen(m_hour,2) + ":" + makeLen(m_minutes,2) + ":" + makeLen(m_seconds,2);
	}

	private String makeLen(int num, int len)
	{
		String result = "00" + num;
		// Keeps the last len characters, so 5 becomes "05" and 12 stays "12".
		result = result.substring(result.length()-len);
		return result;
	}

	public DTTime substract(DTHour earlierHour)
	{
		long diff = getTimeMilliseconds() - earlierHour.getTimeMilliseconds();
		// Example: 01:00 minus 23:00 is -79200000, and adding one day gives 7200000, two hours
		// forward across midnight.
		if (diff < 0) // need to normalize by adding 1 day (86400000 miliseconds)
			diff += 86400000;
		return new DTTime(diff);
	}


	public void append(DTTime offset)
	{
		// Example: an offset of 3725000 ms splits into 1 hour, 2 minutes and 5 seconds before
		// being added.
		int seconds = (int)(offset.getTime() / 1000);
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		int hours = minutes / 60;
		minutes -= hours * 60;

		m_seconds += seconds;
		m_minutes += minutes;
		m_hour += hours;

		fixTime();
	}

	private void fixTime()
	{
		// Carries at most one unit per field, then shifts the hour by 24; e.g. 23:59:65 becomes
		// 00:00:05.
		if (m_seconds < 0)
		{	m_minutes--; m_seconds += 60;}
		else if (m_seconds >= 60)
		{	m_minutes++; m_seconds -= 60;}

		if (m_minutes < 0)
		{	m_hour--; m_minutes += 60;}
		else if (m_minutes >= 60)
		{	m_hour++; m_minutes -= 60;}

		if (m_hour < 0)
			m_hour += 24;
		else if (m_hour >= 24)
			m_hour -= 24;
	}
}
