/*
 * Weekly rule that falls on the weekdays set in a mask and skips whole weeks between groups. The
 * mask comes from a week-days element, or from a weekly-days-mask string when that element is
 * absent, and is written back both to XML and as a query parameter. The first time is the first
 * masked day on or after the start. The next time is the following masked day, jumping skipWeeks
 * weeks ahead once the week wraps.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.downtime.DTWeekDaysMask;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Rule: Reoccuring - weekley type
 */
public class DTRuleReoccurringWeekly extends DTRuleReoccurring {

	protected int skipWeeks;
	protected DTWeekDaysMask daysMask;
	
	public DTRuleReoccurringWeekly(Element in) throws PssInternalException {
		super(in);
		
		skipWeeks = DTUtils.getSubElementInteger(in, "weekly-skip-weeks");
		
        Element weekDaysElement = in.getChild("week-days");
        
        if (weekDaysElement != null) {
            daysMask = new DTWeekDaysMask(weekDaysElement);
        }
        else {  // retro-compatable
            String mask = DTUtils.getSubElementString(in, "weekly-days-mask");
            daysMask = new DTWeekDaysMask(mask);
        }
	}	
	
	@Override
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("weekly-skip-weeks").setText(new Integer(skipWeeks).toString()));
		main.addContent(daysMask.toXML()); 
		return main;
	}
	
	@Override
	protected String getRuleType() {
		return "W";
	}

	@Override
	protected String getAddQueryName() {
		return "AddRuleReoccuringWeekly";
	}

	@Override
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("weekly-skip-weeks"), new Integer(skipWeeks).toString());
        parms.setParameter(DTUtils.toDBName("weekly-days-mask"), daysMask.toString());
	}

	private boolean dayOkByMask(DTTime time) {
		
		int day = time.getWeekDay();
		return daysMask.dayIsSet(day);
	}
	
	private DTTime moveToRequiredDay(DTTime time) {
			
		DTTime next = time.duplicate();
		
		// Steps forward one day at a time until it reaches a week-day index that is set in the
		// mask.
		while (!dayOkByMask(next)) {
			next.appendDays(1);
		}
		
		return next;
	}
	
	@Override
	protected DTTime getFirstTime(DTTime fromTime) throws PssInternalException {
		
		DTTime first = fromTime.duplicate();
		DTTime next = moveToRequiredDay(first);
		
		return next;
		
	}

	@Override
	protected DTTime getNextTime(DTTime fromTime) throws PssInternalException {
		DTTime start = fromTime.duplicate();
		// Starting one day later keeps fromTime itself from being returned again when its own day
		// is set in the mask.
		start.appendDays(1);
		
		DTTime next = moveToRequiredDay(start);
		
		// The next set day has a week-day index not above fromTime's, so it falls in a later week.
		// With skipWeeks above 1, the search restarts from the start of fromTime's week plus
		// 7*skipWeeks days. With skipWeeks 0 or 1, every week is used.
		if (next.getWeekDay() <= fromTime.getWeekDay() && skipWeeks > 1) {
			
			// With skipWeeks 2, a mask with indexes 1 and 3, and fromTime on index 3, the next set
			// day has index 1, which is not above 3. The search therefore restarts at index 0 of
			// this week plus 14 days and lands on index 1 two weeks later.
			start = fromTime.duplicate();
			start.appendDays(-start.getWeekDay());	// first day at week
			start.appendDays(7*skipWeeks);
			next = moveToRequiredDay(start);			
		}
		
		return next;
		
	}
	

}
