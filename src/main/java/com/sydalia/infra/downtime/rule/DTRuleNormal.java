/*
 * One-off downtime rule covering a single span from start-time to end-time; its calendar is that
 * one period, and shifting by an offset moves both ends.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTPeriod;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRuleNormal extends DTRule
{
	/**
	 * End of the single downtime period, read from end-time; it is included in the XML and in the
	 * AddRuleNormal insert.
	 */
	protected DTTime	m_endTime;

	public DTRuleNormal(Element in) throws PssInternalException
	{
		super(in);
		m_endTime = DTUtils.getSubElementDTTime(in, "end-time");
	}

	public Element toXML()
	{
		Element main = super.toXML();
		main.addContent(new Element("end-time").setText(m_endTime.toDBTime()));
		return main;
	}

	protected String getRuleType()
	{
		// An empty type marks a non-reoccurring rule in XML output.
		return "";
	}

	protected String getAddQueryName()
	{
		return "AddRuleNormal";
	}

	protected void updateQueryParms(Parameters parms) throws PssInternalException
	{
		parms.setParameter(DTUtils.toDBName("end-time"), m_endTime.toDBTime());
	}

	public void buildCalendar(DTTime fromTime, DTTime untilTime) throws PssInternalException
	{
		// The requested range is ignored; the one period is written whole.
		DTPeriod period = new DTPeriod(this, m_startTime, m_endTime);
		period.addToDB();
	}
	
	/**
	 * Nothing to extend: a one-off rule has no further occurrences.
	 */
	public void updateCalendar(DTTime toTime) throws PssInternalException
	{
	}
	
	public void updateOffest(DTTime offset) throws PssInternalException
	{
		// Both ends move by the same offset, keeping the period's length.
		m_startTime.append(offset);
		m_endTime.append(offset);
	}	
}
