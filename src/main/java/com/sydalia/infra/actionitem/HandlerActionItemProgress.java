/*
 * Registers the progress-reporting action item service under SERVICE_ID. It maps the single
 * request name "handle-action-items" to RequestHandleActionItems.
 */
package com.sydalia.infra.actionitem;

import com.sydalia.infra.actionitem.requests.RequestHandleActionItems;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class HandlerActionItemProgress extends ProgressHandler {

	public static final String SERVICE_ID = "in-action-item-progress";
	
	public HandlerActionItemProgress() throws PssInternalException {
	}

	@Override
	protected void fillRequestsTable() throws PssInternalException {
		addRequestType("handle-action-items", RequestHandleActionItems.class);
	}
}
