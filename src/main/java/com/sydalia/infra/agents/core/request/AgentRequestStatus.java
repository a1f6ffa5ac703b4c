/*
 * Describes the status request: code "status", a reply parsed by AgentResponseStatus, the
 * ADMINISTRATE_VIEW permission, and the inherited 60000 ms timeout.
 */
package com.sydalia.infra.agents.core.request;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * NAME: AgentRequestStatus
 * 
 * factorize agent status request to the agent.
 * 
 */

public class AgentRequestStatus extends AgentRequest
{
	//
	// REQUEST CODE
	//
	
	public static final String REQUEST_CODE = "status";

	@Override
	public String getRequestCode()
	{
		return REQUEST_CODE;
	}
	
	@Override
	public String getRequestDescription()
	{
		return "status";
	}

	@Override
	public AgentResponse getRequestHandler()
	{
		// This handler class is shared with start and stop, and AgentWithStatus uses it for
		// already received results.
		return new AgentResponseStatus();
	}
	
	//

	@Override
	protected Permission getRequiredPermission() throws PssInternalException
	{
		// Reading status needs only the view permission, unlike start, stop and ivp.
		return UserPermissionsManager.ADMINISTRATE_VIEW;
	}
}
