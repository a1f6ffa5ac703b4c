/*
 * Monthly rule that falls on a fixed day of the month, or on the month's last day when the month
 * is shorter than that. The day is kept in XML and the query parameters and is placed by
 * moveToRequiredMonthDay.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Rule:  reoccuring
 * 		Monthly
 * 			by month day
 */
public class DTRuleReoccurringMonthlyByMonthDay extends DTRuleReoccurringMonthly {

	protected int monthDay;
	
	public DTRuleReoccurringMonthlyByMonthDay(Element in) throws PssInternalException {
		super(in);
		
		monthDay = DTUtils.getSubElementInteger(in, "monthly-month-day");
	}

	@Override
	protected String getRuleType() {
		return "M";
	}

	@Override
	protected String getAddQueryName() {
		return "AddRuleReoccuringMontlyByMonthDay";
	}
	
	@Override
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("monthly-month-day"), monthDay);
	}
	
	@Override
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("monthly-month-day").setText(new Integer(monthDay).toString()));		
		return main;
	}

	@Override
	protected DTTime moveToRequiredMonthDay(DTTime startTime) {

		DTTime next = startTime.duplicate();
		int currentMonthDay = next.getMonthDay();
		// Clamping lets a monthDay of 31 land on 30 April, or on the last day of February, instead
		// of spilling into the next month.
		int targetMonthDay = Math.min(monthDay, lastMonthDay(next));
		
		// For monthDay 10 starting from the 15th, this moves to the 1st of next month and adds 9
		// days, giving the 10th; starting from the 5th, the else branch adds 5 days.
		if (currentMonthDay > targetMonthDay) {
			// move to next month and change month day
			next.moveToNextMonthStart();
			next.appendDays(Math.min(monthDay, lastMonthDay(next)) - 1);
		}
		else {
			next.appendDays(targetMonthDay - currentMonthDay);
		}
		
		return next;
	}

	private static int lastMonthDay(DTTime time) {
		// Finds the month's length by stepping forward one day at a time until the day number
		// resets to 1, keeping the last day number seen before the reset.
		DTTime probe = time.duplicate();
		int last = probe.getMonthDay();
		probe.appendDays(1);
		while (probe.getMonthDay() != 1) {
			last = probe.getMonthDay();
			probe.appendDays(1);
		}
		return last;
	}
	

}
