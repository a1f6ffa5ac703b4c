/*
 * Lists the current user's action items into an output file, narrowed by optional command-line
 * filters. getActionItems builds the selection in a fixed order: user filter, argument filters,
 * dependency expansion, argument filters again, then user filter again. The handle driver reuses
 * that selection to act on the same items it would list.
 */
package com.sydalia.infra.cli.drivers.actionitem;

import com.sydalia.infra.actionitem.core.ActionItemStatus;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainFromAnyProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class DriverActionItemList extends DriverRunThroughMainFromAnyProxy {

	@Override
	protected void addValidArguments() throws PssInternalException {
		getArguments().addValidArgument("proxy-alias");

		getArguments().addValidArgument("status");
		getArguments().addValidArgument("id");
		getArguments().addValidArgument("resource-id");
		getArguments().addValidArgument("server");
		getArguments().addValidArgument("instance-name");
		getArguments().addValidArgument("technology");
		getArguments().addValidArgument("output-file");
		super.addValidArguments();
	}

	@Override
	protected boolean isAllowedFromNonI3fpMachine() {
		return true;
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		ActionItems actionItems=getActionItems();
		// Empty selections print a message and write no output file.
		if (actionItems.getSize()==0) {
			CliLogger.infoToScreen("No action items exist");
			return;
		}			
		
		actionItems.list(getOutputFile("action_items"), getUserManager());
	}
	
	/**
	 * The result can be smaller than the expanded set, because dependencies that fail the user or
	 * argument filters are dropped again. An item whose dependencies all belong to other users
	 * therefore appears without them.
	 */
	protected ActionItems getActionItems() throws PssInternalException {
		// first obtain action items per this user
		ActionItems actionItems= ActionItems.getAllItems().filterByUser(getUserId());
		
		// base filtering by args
		actionItems=filterByArguments(actionItems);
		
		// now that we have the filtered items, expand their dependencies
		actionItems=actionItems.getExpandedDependencies(UiLanguage.DEFAULT);
		
		// filter again by args, the expanded dependencies may not match them
		actionItems=filterByArguments(actionItems);

		// finally filter by user again
		return actionItems.filterByUser(getUserId());
	}

	/**
	 * Apply filters based on command line args only
	 */
	private ActionItems filterByArguments(ActionItems actionItems) throws PssInternalException {
		// Each filter runs only when its argument is present and narrows the previous result, so
		// with no filter arguments the input comes back unchanged. Both id and resource-id go
		// through Integer.parseInt, so a non-numeric value throws NumberFormatException.
		String id= getArguments().getArgument("id",false);
		if (id!=null) {
			actionItems=actionItems.filterBySequenceId(Integer.parseInt(id));
		}	
		
		String resourceId= getArguments().getArgument("resource-id",false);
		if (resourceId!=null) {
			actionItems=actionItems.filterByResourceId(Integer.parseInt(resourceId));
		}	
		String server=getArguments().getArgument("server",false);
		if (server!=null) {
			// The server argument's text is only a presence test; the server record itself is
			// resolved by getServerByArgumentUsingProxyIfRequired.
			DbServer serverRecord=getArguments().getServerByArgumentUsingProxyIfRequired(false,true);		
			actionItems=actionItems.filterByInstanceServer(serverRecord);
		}	
		
		String instanceName= getArguments().getArgument("instance-name",false);
		if (instanceName!=null) {
			actionItems=actionItems.filterByInstanceName(instanceName);
		}
		
		String instanceTechnology= getArguments().getArgument("technology",false);
		if (instanceTechnology!=null) {
			actionItems=actionItems.filterByTechnology(instanceTechnology);
		}		
		String statusString= getArguments().getArgument("status",false);
		if (statusString!=null) {
			// The status text is turned into an ActionItemStatus by produce before filtering.
			ActionItemStatus status=ActionItemStatus.produce(statusString);
			actionItems=actionItems.filterByStatus(status);
		}
		return actionItems;
	}
	
	/**
	 * No permission check is made; the user filters in getActionItems are what limit the items to
	 * the caller.
	 */
	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		return false;	
	}
}
