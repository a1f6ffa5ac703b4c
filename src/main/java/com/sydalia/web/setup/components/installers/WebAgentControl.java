/*
 * Web agent control that starts disabled when the "cluster-auto-uninstall" parameter is true. A
 * missing parameter counts as false and leaves the inherited enabled state unchanged.
 */
package com.sydalia.web.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class WebAgentControl extends AgentControl {
	public WebAgentControl(SetupProcess setupProcess, ComponentInstallation componentInstallation, boolean isPerInstance) throws PssInternalException {
		super(setupProcess, componentInstallation, isPerInstance);
		
		boolean autoUninstall = getParameters().getParameterValueAsBooleanWithDefault("cluster-auto-uninstall", false);
		if (autoUninstall) {
			setEnabled(false);
		}
	}
}
