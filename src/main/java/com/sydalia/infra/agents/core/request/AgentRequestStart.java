/*
 * Describes the start request: code "start", a reply read as a status by AgentResponseStatus, and
 * the ADMINISTRATE_EXECUTE permission. It also carries the user and an encrypted password, and
 * decrypts the password only when it is read.
 */
package com.sydalia.infra.agents.core.request;

import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.permissions.Permission;

/**
 * NAME: AgentRequestStart
 * 
 * factorization of agent start sent to server.
 */

public class AgentRequestStart extends AgentRequest
{
	//
	// REQUEST CODE
	//
	
	public static final String REQUEST_CODE = "start";
	
	@Override
	public String getRequestCode()
	{
		return REQUEST_CODE;
	}
	
	@Override
	public String getRequestDescription()
	{
		return "start";
	}

	@Override
	public AgentResponse getRequestHandler()
	{
		// A start reply is parsed as a status, the same as status and stop replies.
		return new AgentResponseStatus();
	}
	
	//
	//	USER AND PASSWORD
	//
	
	private String m_user;
	public void setUser(String user) { m_user = user; }
	
	/**
	 * Stored exactly as passed to setPassword, which does not encrypt, so callers must pass
	 * already encrypted text.
	 */
	private String m_encryptedPassword;
	public void setPassword(String password) { m_encryptedPassword = password; }

	public String getUser()
	{
		return m_user;
	}
	
	public String getPassword() throws PssInternalException
	{
		try
		{
			// Decrypts again on every call. The plain password is never stored in a field.
			return new I3Encrypt().decrypt(m_encryptedPassword);
		}
		catch (InfraException e)
		{
			// An InfraException is wrapped in a new InfraException with the message "encryption
			// error".
			throw new InfraException(e, "encryption error");
		}
	}	
	
	//
	//	PERMISSIONS
	//
	
	@Override
	protected Permission getRequiredPermission() throws PssInternalException
	{
		return UserPermissionsManager.ADMINISTRATE_EXECUTE;
	}
}
