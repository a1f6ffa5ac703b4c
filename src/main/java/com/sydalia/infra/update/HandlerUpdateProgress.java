/*
 * Fills the request table of a ProgressHandler service by calling addRequestType eleven times.
 * Each call pairs a request-type name with the request class that handles it. The names cover
 * choosing the update mode, listing and selecting updates and servers, preparing and restarting,
 * installing, and loading local updates.
 */
package com.sydalia.infra.update;

import com.sydalia.infra.update.requests.apply.RequestGetUpdates;
import com.sydalia.infra.update.requests.apply.RequestInstallUpdate;
import com.sydalia.infra.update.requests.apply.RequestLoadLocalUpdate;
import com.sydalia.infra.update.requests.apply.RequestLoadLocalUpdatesZip;
import com.sydalia.infra.update.requests.apply.RequestPrepareUpdate;
import com.sydalia.infra.update.requests.apply.RequestRestartPrepare;
import com.sydalia.infra.update.requests.apply.RequestSelectServers;
import com.sydalia.infra.update.requests.apply.RequestSelectServersAll;
import com.sydalia.infra.update.requests.apply.RequestSelectUpdateMode;
import com.sydalia.infra.update.requests.apply.RequestSelectUpdates;
import com.sydalia.infra.update.requests.apply.RequestSelectUpdatesClearAll;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

/**
 * Only the request table differs from the ProgressHandler base; the constructor adds nothing.
 */
public class HandlerUpdateProgress extends ProgressHandler {
	
	/** Service id */
	public static final String SERVICE_ID = "in-update-progress";
	
	/**
	 * constructor
	 * 
	 * @throws PssInternalException
	 */
	public HandlerUpdateProgress() throws PssInternalException {
	}
	
	/**
	 * Fill the table of requests, connecting the requests types with the correct
	 * classes.
	 * 
	 * @throws PssInternalException
	 */
	@Override
	protected void fillRequestsTable() throws PssInternalException {
		
		// The string is the request-type name the request must carry. A class is registered, not
		// an instance.
		addRequestType("update-select-mode",
							RequestSelectUpdateMode.class);
		addRequestType("get-updates",
							RequestGetUpdates.class);
		addRequestType("select-updates",
							RequestSelectUpdates.class);
		// Clears every selection, beside the single-selection type registered above.
		addRequestType("select-updates-clear-all",
				RequestSelectUpdatesClearAll.class);
		addRequestType("select-servers",
							RequestSelectServers.class);
		// Selects every server, beside the type that selects chosen servers.
		addRequestType("select-servers-all",
				RequestSelectServersAll.class);
		addRequestType("prepare-update",
							RequestPrepareUpdate.class);
		addRequestType("prepare-restart",
							RequestRestartPrepare.class);
		addRequestType("install-update",
							RequestInstallUpdate.class);		
		// One local update is loaded by this type; the next type loads a zip of several.
		addRequestType("load-local-update",
							RequestLoadLocalUpdate.class);
		addRequestType("load-local-updates-zip",
				RequestLoadLocalUpdatesZip.class);
	}
}
