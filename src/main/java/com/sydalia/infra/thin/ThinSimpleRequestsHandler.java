/*
 * Maps the request codes this handler answers to the classes that do the work, each code being the
 * constant its class declares.
 */
package com.sydalia.infra.thin;

import com.sydalia.infra.thin.requests.RequestThinAvailableInstances;
import com.sydalia.infra.thin.requests.RequestThinDeployment;
import com.sydalia.infra.thin.requests.RequestThinInformOnSsl;
import com.sydalia.infra.thin.requests.RequestThinSslStatus;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * The thin requests that report no progress, under service "in-thin-simple": those a server's SSL
 * listener answers and the client package build.
 */
public class ThinSimpleRequestsHandler extends Handler
{
	public final static String SERVICE_ID= "in-thin-simple";

	public ThinSimpleRequestsHandler() throws PssInternalException
	{
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException
	{
		addRequestType(RequestThinSslStatus.REQUEST_CODE, RequestThinSslStatus.class);
		// Each proxy-instance-id text is parsed as an integer, so non-numeric text throws
		// NumberFormatException.
		addRequestType(RequestThinInformOnSsl.REQUEST_CODE, RequestThinInformOnSsl.class);
		// getInstance returns null until ThinAvailableInstancesServer.initOnlyOnce has run, so
		// this request fails before that call.
		addRequestType(RequestThinAvailableInstances.REQUEST_CODE, RequestThinAvailableInstances.class);
		addRequestType(RequestThinDeployment.REQUEST_CODE, RequestThinDeployment.class);
	}
}
