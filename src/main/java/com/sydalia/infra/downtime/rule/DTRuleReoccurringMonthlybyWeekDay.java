/*
 * Monthly rule that falls on the Nth given weekday of a month, or on the month's last such weekday
 * when weekNumber is 5. When that day is already earlier than the given start, the search moves to
 * the next month and runs again. Both values are written to XML and to the query parameters.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.downtime.DTWeekDay;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Rule: Reoccuring - Monthly - by week day type
 */
public class DTRuleReoccurringMonthlybyWeekDay extends DTRuleReoccurringMonthly {

	protected int weekNumber;
	protected DTWeekDay weekDay;
	
	public DTRuleReoccurringMonthlybyWeekDay(Element in) throws PssInternalException {
		super(in);
		
		weekNumber = DTUtils.getSubElementInteger(in, "monthly-week-number");
		weekDay = DTUtils.getSubElementDTWeekDay(in, "monthly-start-weekday");
	}

	@Override
	protected String getRuleType() {
		return "M";
	}

	@Override
	protected String getAddQueryName() {
		return "AddRuleReoccuringMontlyByWeekDay";
	}
	
	@Override
	protected void updateQueryParms(Parameters parms) throws PssInternalException {		
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("monthly-week-number"), weekNumber);
		parms.setParameter(DTUtils.toDBName("monthly-start-weekday"), weekDay.toDBString());
	}

	@Override
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("monthly-week-number").setText(new Integer(weekNumber).toString()));
		main.addContent(new Element("monthly-start-weekday").setText(weekDay.toString()));
		return main;
	}
	
	private void lastWeekHandle(DTTime next) {
		
		// Starts from the last day of the month and steps back to the latest matching weekday; if
		// that day is earlier than the start, it recurses from the first day of the next month.
		DTTime original = next.duplicate();
		
		next.moveToNextMonthStart();
		next.appendDays(-1);
		
		while(next.getWeekDay() != weekDay.getDay()) {
			next.appendDays(-1);
		}
		
		if (next.before(original)) {
			// the required day of this month has already passed, move one month forward 
			next.moveToNextMonthStart();
			lastWeekHandle(next);
		}
		
	}
	
	private void normalWeekHandle(DTTime next) {
		
		DTTime original = next.duplicate();
		
		// Subtracting the month day lands on the last day of the previous month, so the loop's
		// first step reaches day 1 and counts matching weekdays from there. For weekNumber 2 and
		// Tuesday, in a month that starts on a Thursday, the matches are the 6th and the 13th, so
		// it stops on the 13th.
		next.appendDays(-next.getMonthDay());
		
		int passedDays = 0;
		while (passedDays < weekNumber) {
			next.appendDays(1);
			if (next.getWeekDay() == weekDay.getDay()) {
				passedDays++;
			}
		}
		
		// If the Nth weekday falls earlier than the given start, the search restarts from the
		// first day of the following month.
		if (next.before(original)) {
			// the required day of this month has already passed, move one month forward 
			next.moveToNextMonthStart();
			normalWeekHandle(next);
		}
		
	}
	
	@Override
	protected DTTime moveToRequiredMonthDay(DTTime startTime) {
		
		DTTime next = startTime.duplicate();
		
		// week number 5 stands for the last week of the month
		if (weekNumber != 5) {
			normalWeekHandle(next);
		}
		else {
			lastWeekHandle(next);
		}
		
		return next;
	}
	

}
