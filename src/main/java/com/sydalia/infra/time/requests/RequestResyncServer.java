/*
 * Handles a "resync-server" request for service "in-time-simple". It reads the mandatory server
 * name from the request, loads that server under the proxy that sent the request, and measures its
 * time difference from the main installed server once. It then applies the result. Unlike the
 * scheduled synchronizer, it runs one measurement for one server, with no controller check and no
 * wait for a bounds gap.
 */
package com.sydalia.infra.time.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.time.core.ServerTimeDetails;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class RequestResyncServer extends MainRedirectedRequest
{
	//===========================================================================
	// overrides of super
	//===========================================================================
	public static final String REQUEST_TYPE = "resync-server";
	/**
	 * Name of the request child element that carries the server name.
	 */
	public static final String SERVER = "server";
	
	/***********************************************************************/
	@Override
	protected String getRequestType()
	{
		return REQUEST_TYPE;
	}
	
	/***********************************************************************/
	@Override
	protected String getServiceId()
	{
		return "in-time-simple";
	}
	/***********************************************************************/
	
	/***********************************************************************/
	@Override
	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
	{
		//
		// parse request
		//
		String serverName = XMLUtility.getChildTextMandatory(request, SERVER);
		
		//
		// load
		//
		DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
		// The lookup is scoped to the sending proxy, so a server with the same name under another
		// proxy is not matched.
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, true);
		// The main installed server is the reference the difference is measured against, as in the
		// scheduled pass.
		ServerTimeDetails timeDetails = new ServerTimeDetails(dbServer, RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer());
		
		//
		// run
		//
		timeDetails.getServerDiffOnce();
		
		//
		// update results
		//
		timeDetails.updateResults();
		
		return;
	}
}
