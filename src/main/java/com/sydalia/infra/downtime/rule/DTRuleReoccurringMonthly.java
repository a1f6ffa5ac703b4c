/*
 * Base for the monthly recurring rules. The first occurrence is the build start moved to the day
 * the subclass chooses. Each next occurrence first jumps skipMonths month starts ahead and then
 * applies the same move, so subclasses only decide which day inside a month qualifies. The skip
 * count is carried through XML and the add-rule query parameters.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Parent class for the monthly occuring rules
 */
public abstract class DTRuleReoccurringMonthly extends DTRuleReoccurring {

	protected int skipMonths;
	
	public DTRuleReoccurringMonthly(Element in) throws PssInternalException {
		super(in);
		skipMonths = DTUtils.getSubElementInteger(in, "monthly-skip-months");
	}

	@Override
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("monthly-skip-months"), skipMonths);
	}
	
	@Override
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("monthly-skip-months").setText(new Integer(skipMonths).toString()));		
		return main;
	}
	
	protected abstract DTTime moveToRequiredMonthDay(DTTime startTime);
		
	@Override
	protected final DTTime getFirstTime(DTTime fromTime) throws PssInternalException {
		DTTime first = fromTime.duplicate();
		return moveToRequiredMonthDay(first);
	}
	
	@Override
	protected final DTTime getNextTime(DTTime fromTime) throws PssInternalException {
		
		DTTime start = fromTime.duplicate();
		
		// With skipMonths 2 and fromTime on 15 March, the loop reaches the start of May, and
		// moveToRequiredMonthDay then picks the wanted day within May.
		for(int currMonth = 0 ; currMonth < skipMonths ; currMonth++) {
			start.moveToNextMonthStart();
		}
		
		return moveToRequiredMonthDay(start);
	}
	

}
