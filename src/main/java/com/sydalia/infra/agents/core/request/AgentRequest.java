package com.sydalia.infra.agents.core.request;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import org.jdom.Element;

/**
 * NAME: AgentRequest
 * 
 * FACTORIZATION:
 * factor agent request data
 * 
 * ITEMS:
 * request data - code, description, handler
 */

public abstract class AgentRequest
{
	//
	// ATTRS - IMPLEMENTED BY CHILDREN
	//
	
	/**
	 * get agent request code
	 */
	public abstract String getRequestCode();

	/**
	 * get agent request description
	 */
	public abstract String getRequestDescription();

	//
	//  new request support
	//
	
	/**
	 * get agent request handler
	 */
	public abstract AgentResponse getRequestHandler();
	
	/**
	 * get the required permission to perform this request
	 */
	protected abstract Permission getRequiredPermission() throws PssInternalException;	
	
	/**
	 * get agent request timeout
	 */
	public int getRequestTimeout()
	{
		return 60000;
	}
	
	//
	// PERMISSIONS
	//
	
    public void verifyPermissions(Element e, AgentBase agent) throws PssInternalException
    {    	
    	// if packet is NULL - do not verify permissions
    	
    	if (e == null)
    	{
    		return;
    	}
    	
    	// verify permissions
    	
		String userId = e.getChildText("login-user-id");
		UserPermissionsManager permissions = new UserPermissionsManager(userId);

		agent.verifyPermission(permissions, getRequiredPermission());
	}
}
