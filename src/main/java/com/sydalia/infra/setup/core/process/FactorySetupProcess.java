/*
 * Builds setup processes: request parameters are tagged with a process name, the handler
 * registered under that name is fetched, and it is initialized with those parameters and the GUI
 * callback.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierSdk;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import org.jdom.Element;

/**
 * This Factory produces setup processes by their registered process name
 */
public class FactorySetupProcess {

	public SetupProcess produce(Element request, GuiApiProgress progressApi, String setupProcessName) throws PssInternalException {
		SetupParameters parameters = new SetupParameters(request, true);
		// The name is stored as the setup-process parameter because the other produce overload
		// reads it back from there, as mandatory, to find the handler.
		parameters.setParameter("setup-process", setupProcessName);
		return produce(parameters, progressApi);
	}
	
	public SetupProcess produce(SetupParameters parameters, GuiApi guiApi) throws PssInternalException {
		String processName = parameters.getParameterValue("setup-process", true);
		SetupProcess process = RegisteredProducts.getInstance().getSetupHandlers().getSetupProcess(processName);
		// SDK app-tier processes also get their technology set from the process name, before init
		// runs.
		if (process instanceof SetupProcessAppTierSdk) {
			SetupProcessAppTierSdk setupProcessAppTierSdk = (SetupProcessAppTierSdk)process;
			setupProcessAppTierSdk.setTechnologyByProcessName(processName);
		}
		process.init(parameters, guiApi);
		return process;
	}

	public String getProcessName(SetupProcess process) throws PssInternalException {
		// Reverse lookup of produce: maps a process back to its registered name.
		return RegisteredProducts.getInstance().getSetupHandlers().getSetupProcessName(process);
	}
}
