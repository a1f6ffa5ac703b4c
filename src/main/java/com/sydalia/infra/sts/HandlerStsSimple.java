/*
 * Registers the four request types served under the in-nrt-simple service id: pull,
 * new-data-notification, data-queue and get-environments-slices. Each request-type string is
 * mapped to the class that handles it. The constructor adds nothing, so the table is filled only
 * by the fillRequestsTable override.
 */
package com.sydalia.infra.sts;

import com.sydalia.infra.sts.requests.RequestAddToDataQueue;
import com.sydalia.infra.sts.requests.RequestGetEnvironmentsSlices;
import com.sydalia.infra.sts.requests.RequestNewDataNotification;
import com.sydalia.infra.sts.requests.RequestPull;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerStsSimple extends Handler
{
	public static final String SERVICE_ID = "in-nrt-simple";
	
	

	public HandlerStsSimple() throws PssInternalException
	{

	}


	
	@Override
    protected void fillRequestsTable() throws PssInternalException
    {
        // Pull Request
        addRequestType("pull", RequestPull.class);
        addRequestType("new-data-notification", RequestNewDataNotification.class);
        addRequestType("data-queue", RequestAddToDataQueue.class);
        addRequestType("get-environments-slices", RequestGetEnvironmentsSlices.class);
	}
	
	
}
