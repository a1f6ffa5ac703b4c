/*
 * Answers a calendar query between start-time and end-time, filtered by instance, technology or
 * nothing, after running the updater up to end-time.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTCalendar;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUpdater;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.shared.exception.PssInternalException;

public class DTRequestGetCalendar extends DTRequest
{
	public void doWork() throws PssInternalException
	{
		// get parms
		DTTime fromTime = DTUtils.getSubElementDTTime(m_input, "start-time");
		DTTime toTime = DTUtils.getSubElementDTTime(m_input, "end-time");

		// update
		new DTUpdater().update(toTime, null);

		// load calendar
		DTCalendar calendar = new DTCalendar(fromTime, toTime);
		String instanceId = m_input.getChildText("instance-id");
		String technologyCode = m_input.getChildText("technology-code");
		// instance-id wins over technology-code; an empty but present element still counts, since
		// getChildText then returns an empty string rather than null.
		if (instanceId != null)
			calendar.loadByInstance(instanceId);
		else if (technologyCode != null)
			calendar.loadByTechnology(technologyCode);
		else
			calendar.loadAll();

		// get as xml
		m_output.addContent(calendar.toXML());
	}
}
