/*
 * Daily recurring downtime rule. The first period starts at the build start itself, and each later
 * period starts skipDays after the one before it. The skip count is read from XML and written back
 * to XML and to the add-rule query parameters, alongside the inherited hours and end time.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Rule: Reoccuring - daily type
 */
public class DTRuleReoccurringDaily extends DTRuleReoccurring {

	protected int skipDays;
	
	public DTRuleReoccurringDaily(Element in) throws PssInternalException {
		super(in);
		
		skipDays = DTUtils.getSubElementInteger(in, "daily-skip-days");
	}
	
	@Override
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("daily-skip-days").setText(new Integer(skipDays).toString()));		
		return main;
	}

	@Override
	protected String getRuleType() {
		return "D";
	}

	@Override
	protected String getAddQueryName() {
		return "AddRuleReoccuringDaily";
	}

	@Override
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		super.updateQueryParms(parms);
		parms.setParameter(DTUtils.toDBName("daily-skip-days"), skipDays);
	}
	
	@Override
	protected DTTime getFirstTime(DTTime fromTime) throws PssInternalException {
		return fromTime.duplicate();
	}
	
	@Override
	protected DTTime getNextTime(DTTime fromTime) throws PssInternalException {
		DTTime next = fromTime.duplicate();
		// With skipDays 3 and a first start on the 10th, periods begin on the 10th, the 13th and
		// the 16th, each one counted from the previous start.
		next.appendDays(skipDays);
		return next;
	}

}
