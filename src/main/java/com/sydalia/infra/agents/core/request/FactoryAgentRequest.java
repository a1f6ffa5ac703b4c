/*
 * Turns a command string into a new request object by exact, case-sensitive match against each
 * request class's REQUEST_CODE.
 */
package com.sydalia.infra.agents.core.request;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * NAME: FactoryAgentRequest
 * 
 * FACTORIZATION (MODEL): create instance of agent request business object according to command.
 * 
 * ITEMS: command string
 */

public class FactoryAgentRequest
{
	public AgentRequest produce(String command) throws PssInternalException
	{
		AgentRequest result;
		
		// A null command fails here with a NullPointerException, since equals is called on it.
		if (command.equals(AgentRequestStatus.REQUEST_CODE))
		{
			result = new AgentRequestStatus();
		}
		else if (command.equals(AgentRequestStart.REQUEST_CODE))
		{
			result = new AgentRequestStart();
		}
		else if (command.equals(AgentRequestStop.REQUEST_CODE))
		{
			result = new AgentRequestStop();
		}
		else if (command.equals(AgentRequestLog.REQUEST_CODE))
		{
			result = new AgentRequestLog();
		}
		else if (command.equals(AgentRequestIvp.REQUEST_CODE))
		{
			result = new AgentRequestIvp();
		}
		else
		{
			// There is no default request: any code other than the five known ones raises an
			// InfraException that names the command.
			throw new InfraException(null, "unknown command (" + command + ")");
		}
		
		return result;
	}
}
