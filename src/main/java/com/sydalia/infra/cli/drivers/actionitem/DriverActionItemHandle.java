/*
 * Lets the current user either run or mark as performed the action items picked by the list
 * driver's filters, on the main JVM. It reads a mandatory type argument and copies the
 * command-line parameters into a SetupParameters. It then gets the selection from the inherited
 * getActionItems and, on success, syncs the changes to all proxies.
 */
package com.sydalia.infra.cli.drivers.actionitem;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.core.CliParameters;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncProxy;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Map;

public class DriverActionItemHandle extends DriverActionItemList {
	public static final String TYPE_RUN="run";
	public static final String TYPE_PERFORMED="performed";

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		
		// The type is mandatory and compared case-sensitively, so "Run" is rejected; the check
		// happens before any item is fetched.
		String type = getArguments().getArgument("type",true);
		boolean isRun= false;
		if (type.equals(TYPE_RUN))
			isRun=true;
		else if (!type.equals(TYPE_PERFORMED))
			throw new InfraException(null, "type can be " + TYPE_RUN +" or "+ TYPE_PERFORMED);
		
		// Every command-line parameter pair is copied into SetupParameters, but only the run
		// branch passes them on; performed ignores them.
		Map<String,String> parms=new CliParameters(getArguments()).getParameters();
		SetupParameters setupParameters=new SetupParameters();
		for (String parameter:parms.keySet())
			setupParameters.setParameter(parameter,parms.get(parameter));
		ActionItems actionItems=getActionItems();
		// An empty selection returns before either invoke call, so no proxy sync takes place in
		// that case.
		if (actionItems.getSize()==0) {
			CliLogger.infoToScreen("No action items exist");
			return;
		}
		
		if (isRun)
			actionItems.invokeExecute(false, null, UiLanguage.DEFAULT, getUserId(), setupParameters);
		else
			actionItems.invokePerformed(false, null, UiLanguage.DEFAULT, getUserId());
		
		// sync the changes to all proxies
		SyncProxy.syncToAllProxies(false, false, false);
	}
	
	@Override
	public void addValidArguments() throws PssInternalException {
		// Adds parameter and type on top of the list driver's arguments, so every filter the list
		// driver accepts also works here.
		getArguments().addValidArgument("parameter");
		getArguments().addValidArgument("type");
		super.addValidArguments();
	}
	
	
	@Override
	protected boolean isPermissionsCheckRequired() throws PssInternalException {
		return false;	
	}

	
}
