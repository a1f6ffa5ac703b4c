package com.sydalia.infra.downtime;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/****************************************************************************************
this class represents the week days mask of the rule (i.e all the days for which 
the rule applies)
****************************************************************************************/
public class DTWeekDaysMask
{
	private boolean[] days = new boolean[7];

	/**
	 * 'X' sets a day and any other character clears it, e.g. "X00X000" sets days 0 and 3. Text
	 * shorter than 7 characters throws StringIndexOutOfBoundsException; extra characters are
	 * ignored.
	 */
	public DTWeekDaysMask(String dbString) throws PssInternalException
	{
		for (int day=0; day<days.length; day++)
		{
			char currDay = dbString.charAt(day);
			if (currDay == 'X')
				days[day] = true;
			else
				days[day] = false;
		}
		verifyMask();
	}

	public DTWeekDaysMask(Element main) throws PssInternalException
	{
		for (int day=0; day<days.length; day++)
		{
			// A missing day element means the day is not set. Text other than "true" in any case
			// also means not set.
			Element currDayElement = main.getChild(DTProperties.DAY_NAME[day]);
			if (currDayElement == null)
				days[day] = false;
			else
				days[day] = new Boolean(currDayElement.getText()).booleanValue();
		}
		verifyMask();
	}

	/**
	 * Both constructors require at least one set day; an all-clear mask throws InfraException.
	 */
	private void verifyMask() throws PssInternalException
	{
		for (Boolean day : days)
		{if (day) return;} // ok, not empty
		throw new InfraException(null,"invalid week mask " + toString());
	}

	/********************************************************************************************
	returns the days of week that the object represents in xml type such as:
	<week-days>
		<Sunday>false</Sunday>
		<Monday>true</Monday>
		.
		.
		.
		<Saturday>true</Saturday>
	</week-days>
	********************************************************************************************/
	public Element toXML()
	{
		Element main = new Element("week-days");
		for (int day=0; day<days.length; day++)
		{
			Element curr = new Element(DTProperties.DAY_NAME[day]);
			curr.setText(new Boolean(days[day]).toString());
			main.addContent(curr);
		}
		return main;
	}

	/**************************************************************************************
	returns the days of week that the object represents in string. this is the format which
	is used to represent week days mask in the database, such as: "X00X000"
	**************************************************************************************/
	@Override
	public String toString()
	{
		String result = "";
		for (int day=0; day<days.length; day++)
		{
			if (days[day])
				result += 'X';
			else
				result += '0';
		}
		return result;
	}

	/**
	 * day must be 0 to 6; other values throw ArrayIndexOutOfBoundsException.
	 */
	public boolean dayIsSet(int day)
	{return days[day];}
}
