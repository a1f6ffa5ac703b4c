/*
 * Setup mode "uninstall", which is also reported as changing database rows.
 */
package com.sydalia.infra.setup.core.types.mode;

public class SetupModeUninstall extends SetupMode {

	public SetupModeUninstall() {
		super("uninstall");
	}

	public boolean isDbChanging() {
		return true;
	}
}
