/*
 * Deletes the rule named by the request's rule element inside the downtime monitor; deleteRule is
 * protected so the update request can reuse it before re-adding.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.downtime.rule.DTRuleGeneral;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestDeleteRule extends DTRequestWithMonitor
{
	public void doWorkWithMonitor() throws PssInternalException
	{
		deleteRule();
	}

	protected void deleteRule() throws PssInternalException
	{
		Element ruleElement = m_input.getChild("rule");
		if (ruleElement == null)
			throw new InfraException(null, "rule element missing");

		// DTRuleGeneral reads only rule-id; the permission check looks up the instance from the
		// stored rule when none is given.
		DTRule rule = new DTRuleGeneral(ruleElement);

		rule.deleteFromDB(m_userId);
		rule.syncDb();
	}
}
