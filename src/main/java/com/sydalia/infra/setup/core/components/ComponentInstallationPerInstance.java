/*
 * Narrows a component installation to one database instance, named by technology, instance server
 * name and instance name, while the component itself stays on the server given to the constructor.
 * Being installed here takes three records: the installation on that server, the instance, and the
 * link between them. Identity and hashing come from toString, so the instance fields, type, server
 * and mode all count. The commit step uses an instance-level installer.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.commit.InstallerCommitInstallationInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationPerInstance extends ComponentInstallation {

	private TechnologyCode m_instanceTechnology;
	private String m_instanceServerName;
	private String m_instanceName;

	public ComponentInstallationPerInstance(ComponentInstallationTypeCollector type, DbServer dbServer,
			TechnologyCode instanceTechnology, String instanceServerName, String instanceName) {
		super(type, dbServer);
		m_instanceName = instanceName;
		m_instanceServerName = instanceServerName;
		m_instanceTechnology = instanceTechnology;
	}

	public ComponentInstallationPerInstance(ComponentInstallationTypeCollector type, DbServer dbServer,
			DbInstance dbInstance) throws PssInternalException {
		// Resolves the three instance fields from a loaded DbInstance, so both constructors leave
		// the same state.
		this(type, dbServer, dbInstance.getTechnology().getTechnologyCode(), dbInstance.getServer().getName(), dbInstance.getName());
	}

	protected boolean isComponentInstalled(boolean includeUnmonitored) throws PssInternalException {
		// Each lookup is optional, and the first missing record returns false, e.g. an instance
		// that exists but was never linked to the installation.
		DbInstallation dbInstallation = getDbInstallation(includeUnmonitored, false);
		if (dbInstallation == null) {
			return false;
		}
		DbInstance dbInstance = getDbInstance(includeUnmonitored, false);
		if (dbInstance == null) {
			return false;
		}
		DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(dbInstance, dbInstallation, false);
		if (dbInstanceInstallation == null) {
			return false;
		}
		return true;
	}

	protected InstallerProcess getCommitInstaller(SetupProcess setupProcess) throws PssInternalException {
		return new InstallerCommitInstallationInstance(setupProcess, this);
	}

	public DbInstance getDbInstance(boolean includeUnmonitored, boolean required) throws PssInternalException {
		// The instance server is looked up by name under the same proxy as the component's own
		// server, and it may be a different server from that one.
		DbServer dbServer = DbServer.loadByProxyAndName(getServer().getProxy(), m_instanceServerName,
				includeUnmonitored, required);
		if (dbServer == null) {
			return null;
		}
		return DbInstance.loadByServerTechnologyAndName(dbServer, m_instanceTechnology, m_instanceName,
				includeUnmonitored, required);
	}

	public String toString() {
		String instance = m_instanceTechnology + ":" + m_instanceServerName + ":" + m_instanceName;
		return instance + " " + super.toString();
	}

	public boolean equals(Component other) {
		// Two components whose modes differ compare unequal, because the mode is part of toString.
		return toString().equals(other.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public ComponentInstallationTypeCollector getComponentInstallationType() {
		// Both constructors take a ComponentInstallationTypeCollector, so this cast holds.
		return (ComponentInstallationTypeCollector) super.getComponentInstallationType();
	}

	public String getInstanceName() {
		return m_instanceName;
	}

	public String getInstanceServerName() {
		return m_instanceServerName;
	}

	public TechnologyCode getInstanceTechnology() {
		return m_instanceTechnology;
	}
}
