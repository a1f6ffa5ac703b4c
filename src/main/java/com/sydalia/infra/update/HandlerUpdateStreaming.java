package com.sydalia.infra.update;

import com.sydalia.infra.update.requests.apply.RequestGetServers;
import com.sydalia.infra.update.requests.view.RequestGetUpdatesCombo;
import com.sydalia.infra.update.requests.view.RequestViewAll;
import com.sydalia.infra.update.requests.view.RequestViewServersPerUpdate;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Streaming counterpart of HandlerUpdateSimple. The view and list requests registered below are
 * reachable only through the in-update-streaming service id.
 */
public class HandlerUpdateStreaming extends Handler {

	/** Service id */
	public static final String SERVICE_ID = "in-update-streaming";

	/**
	 * constructor
	 * 
	 * @throws PssInternalException
	 */
	public HandlerUpdateStreaming() throws PssInternalException {
	}

	/**
	 * Is this is a streaming handler or is this is a simple one ?
	 */
	@Override
	public boolean isStreamingMode() {
		// Always true, so the base Handler runs these request types in streaming mode.
		return true;
	}
	
	/**
	 * Fill the table of requests, connecting the requests types with the correct
	 * classes.
	 * 
	 * @throws PssInternalException
	 */
	@Override
	protected void fillRequestsTable() throws PssInternalException {
		addRequestType("updates-view-per-server",
							RequestViewServersPerUpdate.class);
		addRequestType("view-all",
							RequestViewAll.class);
		addRequestType("get-servers",
							RequestGetServers.class);
		addRequestType("get-updates-combo",
							RequestGetUpdatesCombo.class);
	}
}
