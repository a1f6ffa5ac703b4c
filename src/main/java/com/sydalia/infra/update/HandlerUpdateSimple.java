/*
 * Fills the request table of a plain Handler service with seven request types. These include the
 * restart start and complete steps, install progress, update details and server versions. Two of
 * the classes come from the internal requests package: SQL script runs and preparation from the
 * command line.
 */
package com.sydalia.infra.update;

import com.sydalia.infra.update.requests.apply.RequestGetInstallProgress;
import com.sydalia.infra.update.requests.apply.RequestRestartComplete;
import com.sydalia.infra.update.requests.apply.RequestRestartStart;
import com.sydalia.infra.update.requests.internal.RequestPrepareFromCli;
import com.sydalia.infra.update.requests.internal.RequestRunSqlScript;
import com.sydalia.infra.update.requests.view.RequestGetServersVersions;
import com.sydalia.infra.update.requests.view.RequestViewUpdateDetails;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Only the request table differs from the Handler base; the constructor adds nothing.
 */
public class HandlerUpdateSimple extends Handler {

	/** Service id */
	public static final String SERVICE_ID = "in-update-simple";

	/**
	 * constructor
	 * 
	 * @throws PssInternalException
	 */
	public HandlerUpdateSimple() throws PssInternalException {
	}
	
	/**
	 * Fill the table of requests, connecting the requests types with the correct
	 * classes.
	 * 
	 * @throws PssInternalException
	 */
	@Override
	protected void fillRequestsTable() throws PssInternalException {
		// Restart start and complete are registered as separate request types.
		addRequestType("restart-start",
								RequestRestartStart.class);
		addRequestType("restart-complete",
								RequestRestartComplete.class);
		addRequestType("view-update-details",
							RequestViewUpdateDetails.class);
		addRequestType("get-install-progress",
							RequestGetInstallProgress.class);
		addRequestType("get-servers-versions",
							RequestGetServersVersions.class);
		
		// Both of these classes come from the internal package, unlike the others registered here.
		addRequestType("run-sql-script",
				RequestRunSqlScript.class);
		
		addRequestType("prepare-from-cli",
				RequestPrepareFromCli.class);
		
	}
}
