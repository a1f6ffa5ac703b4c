/*
 * Registers the non-streaming action item service. It maps four request names to request classes
 * that read and update the products API and read and set batch mode.
 */
package com.sydalia.infra.actionitem;

import com.sydalia.infra.actionitem.requests.RequestBatchModeGet;
import com.sydalia.infra.actionitem.requests.RequestBatchModeSet;
import com.sydalia.infra.actionitem.requests.RequestProductsApiGet;
import com.sydalia.infra.actionitem.requests.RequestProductsApiUpdate;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerActionItemSimple extends Handler {

	public static final String SERVICE_ID = "in-action-item-simple";
	
	public HandlerActionItemSimple() throws PssInternalException { }
	
	@Override
	protected void fillRequestsTable() throws PssInternalException {
		// Each name here selects the request class that the base Handler uses for requests
		// carrying that name.
		addRequestType("products-api-get", RequestProductsApiGet.class);
		addRequestType("products-api-update", RequestProductsApiUpdate.class);

		addRequestType("batch-mode-get", RequestBatchModeGet.class);
		addRequestType("batch-mode-set", RequestBatchModeSet.class);
	}
}
