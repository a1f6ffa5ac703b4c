/*
 * Factory turning mode names into setup modes through a static class table.
 */
package com.sydalia.infra.setup.core.types.mode;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;

public class FactorySetupMode {
	public static final SetupModeInstall INSTALL = new SetupModeInstall();
	public static final SetupModeEdit EDIT = new SetupModeEdit();
	public static final SetupModeUninstall UNINSTALL = new SetupModeUninstall();
	
			
	private static ClassesTable<SetupMode> m_modes = null;

	/**
	 * The table is filled here, keyed by each mode's toString, so produce works only after one
	 * FactorySetupMode has been constructed.
	 */
	public FactorySetupMode() {
		if (m_modes == null) {
			ClassesTable<SetupMode> modes = new ClassesTable<SetupMode>();
			modes.addClassHandler(new SetupModeEdit().toString(), SetupModeEdit.class);
			modes.addClassHandler(new SetupModeInstall().toString(), SetupModeInstall.class);
			modes.addClassHandler(new SetupModeUninstall().toString(), SetupModeUninstall.class);
			m_modes = modes;
		}
	}
	
	public SetupMode produce(String p_mode) throws PssInternalException {
		// The mandatory flag is passed as true for every lookup.
		return m_modes.getClassInstance(p_mode, true);
	}
	

}
