/*
 * Registers only the data-queue request type under the in-nrt-simple-internal service id. It uses
 * the same handler class that the in-nrt-simple handler maps for data-queue.
 */
package com.sydalia.infra.sts;

import com.sydalia.infra.sts.requests.RequestAddToDataQueue;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerStsSimpleInternal extends Handler
{
	public static final String SERVICE_ID = "in-nrt-simple-internal";
	
	public HandlerStsSimpleInternal() throws PssInternalException
	{
	}

	
	@Override
    protected void fillRequestsTable() throws PssInternalException
    {
        addRequestType("data-queue", RequestAddToDataQueue.class);
        
	}
}
