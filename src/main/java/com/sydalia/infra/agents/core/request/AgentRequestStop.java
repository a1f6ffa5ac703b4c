/*
 * Describes the stop request: code "stop", a reply read as a status, the ADMINISTRATE_EXECUTE
 * permission, and the inherited 60000 ms timeout.
 */
package com.sydalia.infra.agents.core.request;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * NAME: AgentRequestStop
 * 
 * factorization of agent stop request sent to server.
 */

public class AgentRequestStop extends AgentRequest
{
	//
	// REQUEST CODE
	//
	
	public static final String REQUEST_CODE = "stop";

	@Override
	public String getRequestCode()
	{
		return REQUEST_CODE;
	}
	
	@Override
	public String getRequestDescription()
	{
		return "stop";
	}
	
	@Override
	public AgentResponse getRequestHandler()
	{
		// The reply to a stop is parsed as a status, the same as for start.
		return new AgentResponseStatus();
	}
	
	//
	//	PERMISSIONS
	//
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException
	{
		// Stopping needs the execute permission, the same as start and ivp.
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}	
}
