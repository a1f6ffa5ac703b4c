/*
 * Extends Handler with a request table of one entry, mapping the request name get-crypt-keys to
 * the RequestGetSecurityKeys class.
 */
package com.sydalia.infra.cli;

import com.sydalia.infra.cli.requests.RequestGetSecurityKeys;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class CliServerRequestHandler extends Handler
{
	// modifiers
	public static final String SERVICE_ID = "in-server-security-handler";

	// constructor
	public CliServerRequestHandler() throws PssInternalException
	{
		super();
	}// CliServerRequestHandler()




	// methods
	// --------
	protected void fillRequestsTable() throws PssInternalException
	{
		// Registers the class itself, not an instance of it.
		addRequestType("get-crypt-keys", RequestGetSecurityKeys.class);
	} // fillRequestsTable()
} // end CliServerRequestHandler
