/*
 * Lists downtime rules for the user, narrowed by instance-id if present, else by technology-code,
 * else not at all, and appends them to the response.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.rule.DTRules;
import com.sydalia.shared.exception.PssInternalException;

public class DTRequestGetRules extends DTRequest
{
	public void doWork() throws PssInternalException
	{
		DTRules rules = new DTRules(m_userId);
		String instanceId = m_input.getChildText("instance-id");
		String technologyCode = m_input.getChildText("technology-code");
		if (instanceId != null)
			rules.loadByInstance(instanceId);
		else if (technologyCode != null)
			rules.loadByTechnology(technologyCode);
		else
			rules.loadAll();
		m_output.addContent(rules.toXML());
	}
}
