/*
 * Updates a rule by deleting it and adding it again from the same input, all within one monitor
 * section.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.shared.exception.PssInternalException;

public class DTRequestUpdateRule extends DTRequestDeleteRule
{
	public void doWorkWithMonitor() throws PssInternalException
	{
		// A rule-id in the input survives the re-add, since makeRuleId keeps a non-zero id.
		deleteRule();
		DTRequestAddNewRule add = new DTRequestAddNewRule();
		add.setData(m_input, m_output, m_userId);
		add.doWorkWithMonitor();
	}
}
