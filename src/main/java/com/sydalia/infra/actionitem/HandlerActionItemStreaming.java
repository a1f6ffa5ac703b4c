/*
 * Registers the streaming action item service, which answers five request names with the action
 * item table, HTML, lines, filter status and column list.
 */
package com.sydalia.infra.actionitem;

import com.sydalia.infra.actionitem.requests.RequestGetActionItemsFilterStatus;
import com.sydalia.infra.actionitem.requests.RequestGetActionItemsHtml;
import com.sydalia.infra.actionitem.requests.RequestGetActionItemsLines;
import com.sydalia.infra.actionitem.requests.RequestGetActionItemsTable;
import com.sydalia.infra.actionitem.requests.RequestGetColumnList;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

public class HandlerActionItemStreaming extends Handler {

	public static final String SERVICE_ID = "in-action-item-streaming";
	
	public HandlerActionItemStreaming() throws PssInternalException { }
	
	/**
	 * Returning true puts this handler in streaming mode. HandlerActionItemSimple does not
	 * override this method, so it keeps the base class behavior.
	 */
	@Override
	public boolean isStreamingMode() { return true; }
	
	@Override
	protected void fillRequestsTable() throws PssInternalException {
		// A request named, for example, "get-lines" is served by RequestGetActionItemsLines.
		addRequestType("get-table", RequestGetActionItemsTable.class);
		addRequestType("get-html", RequestGetActionItemsHtml.class);
		addRequestType("get-lines", RequestGetActionItemsLines.class);
		addRequestType("get-filter-status", RequestGetActionItemsFilterStatus.class);
		addRequestType("get-column-list", RequestGetColumnList.class);
	}
}
