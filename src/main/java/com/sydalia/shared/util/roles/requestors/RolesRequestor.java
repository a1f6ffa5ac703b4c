/*
 * Base class for roles-service clients. Every overload fills the missing arguments with null or 0
 * and delegates to the six-argument sendRolesRequest. That method chooses a destination, wraps the
 * data as one request on the "in-roles" service, sends it and returns the first response. Routing
 * decisions are logged at FINE together with the caller's stack trace.
 */
package com.sydalia.shared.util.roles.requestors;

import com.sydalia.infra.cli.drivers.install.DriverFramework;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

public abstract class RolesRequestor{
    
	/**
	 * Name of the payload element that subclasses build, for example in getRequestData. It is
	 * public static but not final.
	 */
	public static String REQUEST_DATA = "data";

	/** 
	send it, handle it, return the response **/
    protected Element sendRolesRequest(String requestType, Element requestData) throws PssInternalException {
		return sendRolesRequest(requestType, requestData, null, null, 0, null);
	}

	protected Element sendRolesRequest(String requestType, Element requestData, String alias) throws PssInternalException {
		return sendRolesRequest(requestType, requestData, null,null,0, alias);
	}

    protected Element sendRolesRequest(String requestType, Element requestData, String alternativeEncryptionFolder, String serverFullName, int port) throws PssInternalException {
		return sendRolesRequest(requestType, requestData,alternativeEncryptionFolder, serverFullName, port, null);
	}

    protected Element sendRolesRequest(String requestType, Element requestData, String alternativeEncryptionFolder, String serverFullName, int port, String alias) throws PssInternalException {
		Requestor requestor;
        // A server and port are used only when a server name is given and the install-framework
        // CLI flag is off. Otherwise the server and port are ignored and routing falls back to the
        // alias.
        if(serverFullName!=null && (!DriverFramework.m_installFwCli)){
            debug("role request of type " + requestType + " is about to be sent to server '(" + serverFullName + "," + port +")'");
            requestor = new Requestor("in-roles", serverFullName, port);
        }else{
			// A null alias and an empty alias both route to "/main".
			if(alias==null || alias.equals("")){
				debug("role request of type " + requestType + " is about to be sent to main");
	            requestor = new Requestor("in-roles", "/main");
			} else {
				debug("role request of type " + requestType + " is about to be sent to alias '" + alias + "'");
	            requestor = new Requestor("in-roles", alias);
			}
        }
		
		// Set even when the folder is null, as it is from every overload that has no folder
		// parameter.
		requestor.setEncryptionFolder( alternativeEncryptionFolder);
		

        requestor.addRequest(requestType, requestData);
        requestor.sendRequests();
        // Only one request was added, so the first response is its answer.
        return requestor.getFirstResponse();		
	}


	private void debug(String msg) throws PssInternalException{
		if(RolesLogger.getLogger().isLoggerLevelEnabled(Level.FINE))
		{
			RolesLogger.getLogger().fine(msg);
			// Builds a fresh exception only to log the stack of the code that sent the request.
			// This is done only when FINE is enabled, so the cost is skipped otherwise.
			RolesLogger.getLogger().fine(new PssInternalException().getMessageStackTrace());
		}
	}
}
