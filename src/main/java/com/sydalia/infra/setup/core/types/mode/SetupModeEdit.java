/*
 * Setup mode "edit", which reports that it changes no database rows.
 */
package com.sydalia.infra.setup.core.types.mode;

public class SetupModeEdit extends SetupMode {

	public SetupModeEdit() {
		super("edit");
	}

	public boolean isDbChanging() {
		return false;
	}
}
