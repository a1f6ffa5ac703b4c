/*
 * Chooses the DTRule subclass for a rule element from its reoccuring-type, optionally converting a
 * database row into rule XML first.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRuleFactory
{
	private boolean	fromDB;

	public DTRuleFactory(boolean dataFromDB)
	{
		fromDB = dataFromDB;
	}

	public DTRule getRule(Element row) throws PssInternalException
	{
		Element data = row;
		// Database rows go through DTUtils.convertDBData, so both sources reach the same parsing.
		if (fromDB)
			data = DTUtils.convertDBData(row);

		return getRuleByRuleData(data);
	}

	public DTRule getRuleByRuleData(Element data) throws PssInternalException
	{
		String reoccuringType = data.getChildText("reoccuring-type");

		DTRule rule;
		// A DB-null type means a one-off DTRuleNormal; D, W and M pick daily, weekly and monthly.
		// A monthly rule with a monthly-month-day is by month day, otherwise by week day; any
		// other type throws.
		if (DTUtils.isDBNull(reoccuringType))
			rule = new DTRuleNormal(data);
		else if (reoccuringType.equals("D"))
			rule = new DTRuleReoccurringDaily(data);
		else if (reoccuringType.equals("W"))
			rule = new DTRuleReoccurringWeekly(data);
		else if (reoccuringType.equals("M"))
		{
			String monthDay = data.getChildText("monthly-month-day");
			if (DTUtils.isDBNull(monthDay))
				rule = new DTRuleReoccurringMonthlybyWeekDay(data);
			else
				rule = new DTRuleReoccurringMonthlyByMonthDay(data);
		}
		else
			throw new InfraException(null, "rule type unknown");

		return rule;
	}
}
