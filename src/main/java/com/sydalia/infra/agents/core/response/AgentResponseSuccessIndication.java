package com.sydalia.infra.agents.core.response;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Reads the first reply line, which must be exactly SUCCESS or FAIL. The comparison is
 * case-sensitive and the line is not trimmed.
 */
public abstract class AgentResponseSuccessIndication extends AgentResponse
{
	public static final String LINE_STATUS_SUCCESS = "SUCCESS";
	private static final String LINE_STATUS_FAIL = "FAIL";

	// returns true in case of SUCCESS, false in case of FAIL
	// other values throw an exception
	protected boolean isSuccess() throws PssInternalException
	{
		String indication = readSuccessIndication();
		
		if (indication.equals(LINE_STATUS_SUCCESS))
		{
			return true;
		}
		if (indication.equals(LINE_STATUS_FAIL))
		{
			return false;
		}
		throw new InfraException(null, "first line on agent response should be +SUCCESS or +FAIL. The first line was:\n" + indication);
	}


	private String readSuccessIndication() throws PssInternalException
	{
		String successIndication;
		try
		{
			successIndication = readLine(); // read +SUCCESS/+FAIL
		}
		catch (PssInternalException e)
		{
			// A read failure marks the agent status unknown before rethrowing. An empty reply
			// (null line) throws without changing the status.
			getAgent().updateStatusToUnknown(); // make sure the agent status will be updated next time
			throw e;
		}
		if (successIndication == null) // the agent does not provide +SUCCESS or +FAIL
		{
			throw new InfraException(null, "missing +SUCCESS or +FAIL on agent response");
		}
		return successIndication;
	}
}
