/*
 * Setup mode "install", reported as adding or removing database rows.
 */
package com.sydalia.infra.setup.core.types.mode;

public class SetupModeInstall extends SetupMode {

	public SetupModeInstall() {
		super("install");
	}

	public boolean isDbChanging() {
		return true;
	}
}
