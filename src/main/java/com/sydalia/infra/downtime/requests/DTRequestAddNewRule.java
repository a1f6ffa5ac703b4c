/*
 * Handles an add request inside the downtime monitor by parsing the rule element, storing the
 * rule, building its calendar and syncing both tables.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.rule.DTRule;
import com.sydalia.infra.downtime.rule.DTRuleFactory;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRequestAddNewRule extends DTRequestWithMonitor
{

	public void doWorkWithMonitor() throws PssInternalException
	{
		Element ruleElement = m_input.getChild("rule");
		if (ruleElement == null)
			throw new InfraException(null, "rule element missing");
		// false tells the factory the element is request XML, not a database row that needs
		// converting.
		DTRule rule = new DTRuleFactory(false).getRule(ruleElement);

		rule.addToDB(m_userId);
		// A null end lets getBuildMaxTime fall back to the registry horizon.
		rule.buildAllCalendar(null);
		rule.syncDb();
	}
}
