package com.sydalia.alerts.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "PUPNT" of the alerts point, an agent of its server rather than of an instance.
 */
public class InstallationCodeAlertsPoint extends InstallationCode {
	public InstallationCodeAlertsPoint() {
		super("PUPNT");
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return false;
	}
}
