/*
 * Routes license requests for the service id in-licenses: fillRequestsTable pairs each of six
 * request names with the class that handles it through addRequestType from the Handler base class,
 * and isStreamingMode reports true whatever request is served.
 */
package com.sydalia.infra.license;

import com.sydalia.infra.license.requests.RequestAgentsSnapshot;
import com.sydalia.infra.license.requests.RequestApplyLicense;
import com.sydalia.infra.license.requests.RequestCheckProductLicense;
import com.sydalia.infra.license.requests.RequestGetLicenseFilter;
import com.sydalia.infra.license.requests.RequestGetLicenses;
import com.sydalia.infra.license.requests.RequestRetrieveLicenses;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * This is the main handler for Licenses related requests.
 */
public class LicensesHandler extends Handler
{
	// Constants
	public final static String SERVICE_ID  = "in-licenses";
	
	/**
	 * Handler Constructor
	 */
	public LicensesHandler() throws PssInternalException
	{
		super();
	}

	/**
	 * Stream if needed
	 */
	public boolean isStreamingMode()
	{
		// Returns true unconditionally, with no check of the request type.
		return true;
	}
		
	/**
	 * Fill the handler Request Table
	 */
	protected void fillRequestsTable() throws PssInternalException
	{
		addRequestType("get-licenses", RequestGetLicenses.class);
		addRequestType("apply-license", RequestApplyLicense.class);
		addRequestType("retrieve-licenses", RequestRetrieveLicenses.class);
		addRequestType("agents-snapshot", RequestAgentsSnapshot.class);
		addRequestType("check-product-license", RequestCheckProductLicense.class);
		// The name get-column-list is registered for RequestGetLicenseFilter, so request names and
		// class names need not match.
		addRequestType("get-column-list", RequestGetLicenseFilter.class);
    }
}
