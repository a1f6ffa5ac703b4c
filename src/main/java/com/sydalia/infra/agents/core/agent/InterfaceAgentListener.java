package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;

/**
 * NAME: InterfaceAgentListener
 * 
 * FACTORIZATION: interface to agents.
 * 
 * ITEMS:
 * request agent: send request, get information
 */

public interface InterfaceAgentListener
{
	//
	// IDENTIFICATION
	//
	
	/**
	 * get agent key
	 */
	public String getKey(boolean useShortType) throws PssInternalException;

	/**
	 * is windows machine
	 */
	public boolean isWindowsMachine();

	/**
	 * name of server
	 */
	public String getServerName();
	
	/**
	 * UID of server
	 */
	public int getServerId();
	
	/**
	 * Proxy UID
	 */
	public int getProxyId();
	
	/**
	 * Proxy Alias
	 */
	public String getProxyAlias();
	
	//
	//	PATHS & FOLDERS
	// 
	
	/**
	 * installation code of server
	 */
	public InstallationCode getInstallationCode();
	
	/**
	 * get full installation folder
	 */
	public String getInstallationFolder();
	
	/**
	 * prepare and send request
	 */
	public InputStream prepareAndSendRequestSuper(AgentRequest agentRequest) throws PssInternalException;	
	
    /**
	 * get data
	 */
	public Parameters getResourceParameters() throws PssInternalException;	
}
