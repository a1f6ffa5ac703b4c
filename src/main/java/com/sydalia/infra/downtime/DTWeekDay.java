/*
 * Holds a week day as an index into DTProperties.DAY_NAME, built from either a one-character
 * database digit or an exact day name.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/********************************************************************************
class represents a week day, as an index into DTProperties.DAY_NAME.
********************************************************************************/

public class DTWeekDay
{
	private int dayNumber;

	public DTWeekDay(String text) throws PssInternalException
	{
		// Any single-character text is taken as the numeric database form; longer text must equal
		// a DAY_NAME entry exactly, case included, or an InfraException is thrown.
		if (text.length() == 1) // this is an integer string (db representation)
		{
			dayNumber = new Integer(text);
			return;
		}

		for (int day=0; day<DTProperties.DAY_NAME.length; day++)
		{
			if (text.equals(DTProperties.DAY_NAME[day]))
			{
				dayNumber = day;
				return;
			}
		}

		throw new InfraException(null,"unknown day string (" + text + ")");
	}

	@Override
	public String toString()
	{return DTProperties.DAY_NAME[dayNumber];}

	public String toDBString()
	{return new Integer(dayNumber).toString();}

	public int getDay()
	{return dayNumber;}
}
