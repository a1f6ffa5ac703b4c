/*
 * Registers the single request type resync-server, handled by RequestResyncServer, under the
 * service id in-time-simple that CheckTimeLeap.requestResync sends to.
 */
package com.sydalia.infra.time;

import com.sydalia.infra.time.requests.RequestResyncServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerTimeSimple extends Handler
{
	public static final String	SERVICE_ID	= "in-time-simple";

	public HandlerTimeSimple() throws PssInternalException
	{
		// nothing
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException
	{
		addRequestType("resync-server", RequestResyncServer.class);
	}
}
