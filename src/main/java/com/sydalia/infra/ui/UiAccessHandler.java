/*
 * Maps the request names "check-ui-access" and "get-nodes-by-filter" to their request classes
 * through addRequestType when the handler fills its requests table.
 */
package com.sydalia.infra.ui;

import com.sydalia.infra.ui.requests.RequestCheckUiAccess;
import com.sydalia.infra.ui.requests.RequestGetNodesByFilter;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class UiAccessHandler extends Handler
{
	public static final String SERVICE_ID = "in-ui-access";
	
	public UiAccessHandler() throws PssInternalException {}
	
	protected void fillRequestsTable() throws PssInternalException 
	{
		addRequestType("check-ui-access",RequestCheckUiAccess.class);
		addRequestType("get-nodes-by-filter", RequestGetNodesByFilter.class);
	}
}
