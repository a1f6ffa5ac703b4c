/*
 * Registers a single request, "verify-main-ready", on a plain Handler under the id
 * "in-main-simple-handler", apart from the handler whose id ends in "-with-user".
 */
package com.sydalia.infra.main;

import com.sydalia.infra.main.requests.installer.RequestVerifyMainReady;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class MainHandlerSimpleNoUser extends Handler 
{
	public final static String SERVICE_ID = "in-main-simple-handler"; 

	public MainHandlerSimpleNoUser() throws PssInternalException
    {		
	}
	
	@Override
	protected void fillRequestsTable() throws PssInternalException 
	{
		addRequestType("verify-main-ready",RequestVerifyMainReady.class);
	}

}
