/*
 * Holds the server a setup component lives on and the setup mode chosen for it. The mode is either
 * set directly, as the factory does for optional components, or derived once by prepare from the
 * process mode and whether the component is already recorded as installed; verifyPrepared then
 * fails if neither happened. Equality and hashing rest on the server alone here, and subclasses
 * narrow them.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

// this is the root level for any component derives from (which is the entity in the system having some installer associated)
public abstract class Component {

	private DbServer m_dbServer;
	private SetupMode m_mode = null;

	protected abstract boolean isComponentInstalled(boolean includeUnmonitored) throws PssInternalException;

	public Component(DbServer dbServer) {
		m_dbServer = dbServer;
	}

	public void setMode(SetupMode mode) throws PssInternalException {
		m_mode = mode;
	}

	/**
	 * A mode that is already set is kept, so a preset from setMode wins over the derived choice;
	 * unmonitored records are not counted when checking installation.
	 */
	public void prepare(SetupProcess setupProcess) throws PssInternalException {
		if (m_mode != null) {
			return;
		}
		if (setupProcess.getMode() instanceof SetupModeUninstall) {
			m_mode = FactorySetupMode.UNINSTALL;
		} else if (isComponentInstalled(false)) {
			m_mode = FactorySetupMode.EDIT;
		} else {
			m_mode = FactorySetupMode.INSTALL;
		}
	}

	public SetupMode getMode() {
		return m_mode;
	}

	public DbServer getServer() {
		return m_dbServer;
	}

	public String toString() {
		String server;
		try {
			server = m_dbServer.getName();
		} catch (Exception e) {
			server = "cannot get server name: " + e.getMessage();
		}
		return "component on server " + server + " mode " + m_mode;
	}

	public void verifyPrepared() throws PssInternalException {
		if (m_mode == null) {
			throw new InfraException(null, "installation mode was not set");
		}
	}

	public boolean equals(Object other) {
		// The cast dispatches to the most-derived equals(Component), so list lookups such as
		// contains use the subclass rules.
		return equals((Component) other);
	}

	public boolean equals(Component other) {
		return m_dbServer.equals(other.getServer());
	}

	public int hashCode() {
		return m_dbServer.hashCode();
	}
}
