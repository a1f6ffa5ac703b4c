package com.sydalia.infra.downtime;

/********************************************************************************
constants of the downtime component.
********************************************************************************/
public class DTProperties
{
	/**
	 * Week day names by day number, Sunday being day 0; they are also the element names of the
	 * week-days mask in the requests.
	 */
	public static final String[] DAY_NAME = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
}
