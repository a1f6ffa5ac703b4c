package com.sydalia.alerts.setup.components.types;

import com.sydalia.infra.setup.core.types.InstallationCode;

/**
 * Installation code "PFSNMP" of the alerts SNMP component of the alerts focal; it has no instance.
 */
public class InstallationCodeAlertsSnmp extends InstallationCode {
	public InstallationCodeAlertsSnmp() {
		super("PFSNMP");
	}

	@Override
	public boolean isAlwaysConnectedToInstance() {
		return false;
	}
}
