/*
 * Dispatches infra requests by mapping request type names to the classes that handle them.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.alerts.settings.cli.AlertsCliDriver;
import com.sydalia.infra.dialogs.grouping.GroupHandler;
import com.sydalia.infra.infraRequest.GetProxyFocalStatus;
import com.sydalia.infra.infraRequest.InfraEncryptPassword;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class InfraGeneralHandler extends Handler
{
	public static final String SERVICE_ID = "in-infra-handler";
	
	public InfraGeneralHandler() throws PssInternalException
	{
		super();
	}
	
	/**
	 * Each call pairs a request name with its handling class through the base Handler. A client
	 * must send exactly one of these names for its request to reach that class.
	 */
	protected void fillRequestsTable() throws PssInternalException
	{
		addRequestType("in-encrypt-password", InfraEncryptPassword.class);
		addRequestType("in-get-proxy-focal-status", GetProxyFocalStatus.class);
		
		addRequestType("in-group-handler", GroupHandler.class);
		
		// alerts cli server
		addRequestType("pf-alerts-settings", AlertsCliDriver.class);
	}

}
