/*
 * Binds fifteen request keys to their request classes on a plain Handler through addRequestType:
 * attach-related data, translation and resource requests, proxy row-set queries, the internal
 * detach, main-thread and connection checks, server port and UI resource updates, inventory
 * requests, queued dispatch and relays to main.
 */
package com.sydalia.infra.main;

import com.sydalia.infra.inventory.requests.InventoryRequest;
import com.sydalia.infra.main.requests.RequestCheckConnectionToMain;
import com.sydalia.infra.main.requests.RequestIsMainThread;
import com.sydalia.infra.main.requests.RequestProxiesAnyResourceView;
import com.sydalia.infra.main.requests.RequestProxiesRowSet;
import com.sydalia.infra.main.requests.RequestSetMain;
import com.sydalia.infra.main.requests.RequestUpdateResource;
import com.sydalia.infra.main.requests.RequestUpdateServerPort;
import com.sydalia.infra.main.requests.attach.RequestAttachEnvironmentTranslation;
import com.sydalia.infra.main.requests.attach.RequestAttachGetProxyData;
import com.sydalia.infra.main.requests.attach.RequestAttachGetProxyUpdatesResources;
import com.sydalia.infra.main.requests.attach.RequestAttachUpdateSdkResources;
import com.sydalia.infra.main.requests.attach.RequestInternalDetach;
import com.sydalia.infra.main.requests.attach.RequestRelayToMainUpdate;
import com.sydalia.infra.main.requests.dispatch.RequestDispatcherQueueRequest;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class MainHandlerSimple extends Handler 
{
	/**
	 * This id ends in "-with-user", while MainHandlerSimpleNoUser uses "in-main-simple-handler";
	 * the simple requests are split between these two handlers and their ids.
	 */
	public final static String SERVICE_ID = "in-main-simple-handler-with-user"; 

	public MainHandlerSimple() throws PssInternalException
    {		
	}
	
	@Override
	protected void fillRequestsTable() throws PssInternalException 
	{
		addRequestType("attach-get-proxy-data",RequestAttachGetProxyData.class);
		addRequestType("set-main",RequestSetMain.class);
		addRequestType("get-proxies-rowset",RequestProxiesRowSet.class);
		// The same key in MainHandlerProgress names RequestDetach, so "detach" runs a different
		// class depending on which handler receives it.
		addRequestType("detach", RequestInternalDetach.class);
		addRequestType("is-main-thread", RequestIsMainThread.class);
		addRequestType("in-inventory-request", InventoryRequest.class);
		addRequestType("update-server-port",RequestUpdateServerPort.class);
		addRequestType("update-ui-resource",RequestUpdateResource.class);
		addRequestType("attach-evironment-translation",RequestAttachEnvironmentTranslation.class);
		addRequestType("attach-get-proxy-updates-resources", RequestAttachGetProxyUpdatesResources.class);
		addRequestType("attach-updates-proxy-sdk-resources", RequestAttachUpdateSdkResources.class);
		addRequestType("request-dispatcher-queued", RequestDispatcherQueueRequest.class);
	    addRequestType("request-relay-to-main-update", RequestRelayToMainUpdate.class);
	    // Two row-set keys exist side by side: "get-proxies-rowset" goes to RequestProxiesRowSet
	    // and this one to RequestProxiesAnyResourceView.
	    addRequestType("get-proxies-rowset-any-resource", RequestProxiesAnyResourceView.class);
	    addRequestType("check-connection-to-main", RequestCheckConnectionToMain.class);
	}

}
