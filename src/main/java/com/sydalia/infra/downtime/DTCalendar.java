/*
 * Fetches the downtime periods inside a time window with one named query and keeps them as
 * DTPeriod objects in a set. Each public load method calls loadQuery with a different filter, the
 * constructor's window is always sent, and the loaded set then feeds toXML and downtimeExists.
 */
package com.sydalia.infra.downtime;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Element;

/*********************************************************************************
This class manages the compilation of the downtime calendar.
the calendar starts at a specific time and ends at a specific time.
it reads all periods in that calendar from the database.
*********************************************************************************/
public class DTCalendar
{
	private DTTime startDate,endDate;
	/**
	 * DTPeriod does not override equals or hashCode, so every row adds its own entry, and repeated
	 * load calls add to this set without clearing it.
	 */
	private HashSet<DTPeriod> periods = new HashSet<DTPeriod>();

	public DTCalendar(DTTime fromDate, DTTime toDate)
	{
		startDate = fromDate;
		endDate = toDate;
	}

	public void loadAll() throws PssInternalException
	{loadQuery(null,null);}

	public void loadByTechnology(String technologyCode) throws PssInternalException
	{loadQuery(technologyCode,null);}

	public void loadByInstance(String instanceId) throws PssInternalException
	{loadQuery(null,instanceId);}

	private void loadQuery(String technologyCode, String instanceId) throws PssInternalException
	{
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("start-time"),startDate.toDBTime());
		parms.setParameter(DTUtils.toDBName("end-time"),endDate.toDBTime());
		// A missing filter is still sent, as "%" for the technology and "-1" for the instance, so
		// the query always receives all four parameters.
		if (technologyCode != null)
			parms.setParameter(DTUtils.toDBName("technology-code"),technologyCode);
		else
			parms.setParameter(DTUtils.toDBName("technology-code"),"%");
		if (instanceId != null)
			parms.setParameter(DTUtils.toDBName("instance-id"),instanceId);
		else
			parms.setParameter(DTUtils.toDBName("instance-id"),"-1");
	
		Element main = DTUtils.runQuery("GetDowntimeCalendarByTechnologyInstanceAndTimeFrame",parms);
		// Rows sit under the rowset child of the query result and are converted in document order.
		Iterator<?> rows = main.getChild("rowset").getChildren("row").iterator();
		while (rows.hasNext())
		{
			Element row = (Element)rows.next();
			processRow(row);
		}
	}

	private void processRow(Element row) throws PssInternalException
	{
		// The true flag makes DTPeriod rename the upper-case, underscore column names to the
		// lower-case, dashed names it reads.
		DTPeriod period = new DTPeriod(true,row);
		periods.add(period);
	}

	/***************************************************************************
	the xml is of the form:
	<periods>
		<period>
			<instance-id>2</instance-id>
			<instance-name>instance1</instance-name>
			<server-name>server1</server-name>
			<start-time>2004-05-15T16:00:00.0.0Z</start-time>
			<end-time>2004-05-15T17:00:00.0.0Z</end-time>
			<rule-id>3</rule-id>
		</period>
	</periods>
	***************************************************************************/
	public Element toXML()
	{
		Element result = new Element("periods");
		// Periods come out in set iteration order, not query order.
		for (DTPeriod period : periods)
			result.addContent(period.toXML());
		return result;
	}

	public boolean downtimeExists() throws PssInternalException
	{
		if (periods.size() > 0)
			return true;
		else
			return false;
	}
}
