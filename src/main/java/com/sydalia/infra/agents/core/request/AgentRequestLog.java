/*
 * Describes the log request: code "log", a reply parsed by AgentResponseLog, the ADMINISTRATE_VIEW
 * permission, and the inherited 60000 ms timeout.
 */
package com.sydalia.infra.agents.core.request;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseLog;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * NAME: AgentRequestLog
 * 
 * factorize agent log request
 * 
 */

public class AgentRequestLog extends AgentRequest
{
	//
	// REQUEST CODE
	//
	
	public static final String REQUEST_CODE = "log";

	@Override
	public String getRequestCode()
	{
		return REQUEST_CODE;
	}

	@Override
	public String getRequestDescription()
	{
		return "log";
	}

	@Override
	public AgentResponse getRequestHandler()
	{
		return new AgentResponseLog();
	}
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException
	{
		// Viewing the log needs only the view permission, the same as a status request.
		return UserPermissionsManager.ADMINISTRATE_VIEW;
	}

}
