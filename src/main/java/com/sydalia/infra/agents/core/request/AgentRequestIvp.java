/*
 * Describes the ivp (verify) request: code "ivp", a reply parsed by AgentResponseIvp, and the
 * ADMINISTRATE_EXECUTE permission.
 */
package com.sydalia.infra.agents.core.request;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseIvp;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * NAME: AgentRequestIvp
 * 
 * factorize ivp (verify) request
 */

public class AgentRequestIvp extends AgentRequest
{
	//
	// REQUEST CODE
	//
	
	public static final String REQUEST_CODE = "ivp";

	@Override
	public String getRequestCode()
	{
		return REQUEST_CODE;
	}

	@Override
	public String getRequestDescription()
	{
		return "verify";
	}
	
	@Override
	public AgentResponse getRequestHandler()
	{
		// Each call returns a new handler object.
		return new AgentResponseIvp();
	}
	
	@Override
	public int getRequestTimeout()
	{
		// Overrides the 60000 ms default of AgentRequest: 15 * 60 * 1000 = 900000 ms.
		return 15 * 60 * 1000; // 15 minutes
	}

	@Override
	protected Permission getRequiredPermission() throws PssInternalException
	{
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}

}
