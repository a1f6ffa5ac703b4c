/*
 * Request handler for the dashboard service. In fillRequestsTable it maps the request names
 * dashboard-get-categories and dashboard-get-details to their request classes, and it reports
 * streaming mode unconditionally.
 */
package com.sydalia.infra.dashboard;

import com.sydalia.infra.dashboard.requests.RequestGetCategories;
import com.sydalia.infra.dashboard.requests.RequestGetDetails;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class DashboardHandler
	extends Handler
{
	public static final String SERVICE_ID = "in-dashboard";
	
	public DashboardHandler()
		throws PssInternalException
	{
		super();
	}
	
    public boolean isStreamingMode()
    {
    	return true;
    }
    
	protected void fillRequestsTable()
		throws PssInternalException
	{
		addRequestType("dashboard-get-categories", RequestGetCategories.class);
		addRequestType("dashboard-get-details", RequestGetDetails.class);
	}
}
