/*
 * Minimal install-mode process with no required processes and no components, sorted last by
 * priority and named "dummy".
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;

public class SetupProcessDummy extends SetupProcess {
	/**
	 * Builds its own install-mode parameters, so callers need only a GUI handle.
	 */
	public SetupProcessDummy(GuiApi guiApi) throws PssInternalException {
		SetupParameters parameters = new SetupParameters();
		parameters.setParameter("setup-mode", FactorySetupMode.INSTALL);
		init(parameters, guiApi);
	}

	@Override
	protected SetupProcessPriority getPriority() {
		return SetupProcessPriority.LAST;
	}
	
	@Override
	public String getName() {
		return "dummy";
	}
	
	@Override
	public String getNiceName() {
		return "internal";
	}

	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException {
		return null;
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException {
		return null;
	}
}
