/*
 * Rule built from its rule-id alone and used for deletion: calendar building and updating do
 * nothing, it has no type or insert query, and shifting its times is refused.
 */
package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class DTRuleGeneral extends DTRule
{
	
	public DTRuleGeneral(Element in) throws PssInternalException
	{
		// The instance id stays 0 until verifyPermisssions looks it up from the stored rule.
		super(in, true);
	}
	

	@Override
	public void buildCalendar(DTTime fromTime, DTTime untilTime)
	{
	}

	@Override
	protected String getRuleType()
	{
		return null;
	}

	@Override
	protected String getAddQueryName()
	{
		return null;
	}

	@Override
	protected void updateQueryParms(Parameters parms)
	{
	}

	@Override
	public void updateCalendar(DTTime toTime) throws PssInternalException
	{
	}
	
	@Override
	public void updateOffest(DTTime offset) throws PssInternalException
	{
		throw new InfraException(null, "not supported");
	}
}
