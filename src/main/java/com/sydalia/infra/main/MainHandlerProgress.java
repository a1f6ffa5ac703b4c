/*
 * Registers four installer requests on a ProgressHandler through addRequestType: new-framework
 * install, attach, detach and detach summary, each under its own string key.
 */
package com.sydalia.infra.main;

import com.sydalia.infra.main.requests.installer.RequestAttach;
import com.sydalia.infra.main.requests.installer.RequestDetach;
import com.sydalia.infra.main.requests.installer.RequestDetachSummary;
import com.sydalia.infra.main.requests.installer.RequestInstallNewFramework;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class MainHandlerProgress extends ProgressHandler 
{
	public final static String SERVICE_ID = "in-main-progress-handler"; 

	public MainHandlerProgress() throws PssInternalException
    {		
	}
	
	/**
	 * The key "detach" is also registered in MainHandlerSimple, but there it names
	 * RequestInternalDetach, so the handler a request reaches decides which class serves it.
	 */
	@Override
	protected void fillRequestsTable() throws PssInternalException 
	{
		addRequestType("install-new-framework",RequestInstallNewFramework.class);
		addRequestType("attach",RequestAttach.class);
		addRequestType("detach",RequestDetach.class);
		addRequestType("detach-summary",RequestDetachSummary.class);
	}
}
