/*
 * Maps an agent command word to a new operation object: status, start, stop, log and ivp each get
 * their own class, matched exactly and case-sensitively.
 */
package com.sydalia.infra.agents.core.operation;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class FactoryAgentOperation
{
	public AgentOperation produce (String command) throws PssInternalException
	{
		AgentOperation request;

		if (command.equals ("status"))
		{
			request = new AgentOperationStatus ();
		}
		else if (command.equals ("start"))
		{
			request = new AgentOperationStart ();
		}
		else if (command.equals ("stop"))
		{
			request = new AgentOperationStop ();
		}
		else if (command.equals ("log"))
		{
			request = new AgentOperationLog ();
		}
		else if (command.equals ("ivp"))
		{
			request = new AgentOperationIvp ();
		}
		else
		{
			// Any other word fails with an InfraException quoting the command; a null command
			// fails earlier with NullPointerException from equals.
			throw new InfraException (null, "unknown command (" + command + ")");
		}

		return request;
	}
}
