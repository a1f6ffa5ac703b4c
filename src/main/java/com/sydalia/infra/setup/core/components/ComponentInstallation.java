/*
 * Binds a component installation type to a database server and answers whether that pair is
 * recorded as installed. getInstallers and getTransferredFiles each start from what the globally
 * registered setup handlers return for this component, then add what the type itself supplies.
 * Installers also get a commit installer appended last unless it was switched off. Subclasses
 * change the installed check and the commit installer by overriding isComponentInstalled and
 * getCommitInstaller.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.commit.InstallerCommitInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallation extends Component {

	private ComponentInstallationType m_type;
	/**
	 * Defaults to true, so the commit installer is appended unless a caller turns it off before
	 * getInstallers runs.
	 */
	private boolean m_addCommitInstaller = true;

	public ComponentInstallation(ComponentInstallationType type, DbServer dbServer) {
		super(dbServer);
		m_type = type;
	}

	public void setAddCommitInstaller(boolean add) {
		m_addCommitInstaller = add;
	}

	protected ComponentInstallationType getType() {
		return m_type;
	}

	protected boolean isComponentInstalled(boolean includeUnmonitored) throws PssInternalException {
		// The lookup is made with required false, and a null result is taken to mean not
		// installed.
		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(getServer(), m_type.getProductCode(),
				m_type.getInstallationCode(), includeUnmonitored, false);
		if (dbInstallation == null) {
			return false;
		}
		return true;
	}

	protected InstallerProcess getCommitInstaller(SetupProcess setupProcess) throws PssInternalException {
		return new InstallerCommitInstallation(setupProcess, this);
	}

	public ComponentInstallationType getComponentInstallationType() {
		return m_type;
	}

	public Installers getInstallers(SetupProcess setupProcess) throws PssInternalException {
		// Installers are added in a fixed order: the handlers' installers first, then the type's
		// own, then the commit installer after everything else for this component.
		Installers installers = RegisteredProducts.getInstance().getSetupHandlers()
				.getInstallers(setupProcess, this);
		Installers installersFromType = m_type.getInstallers(setupProcess, this);
		if (installersFromType != null) {
			installers.addInstallers(installersFromType);
		}
		if (m_addCommitInstaller) {
			InstallerProcess commit = getCommitInstaller(setupProcess);
			if (commit != null) {
				installers.addInstaller(commit);
			}
		}

		return installers;
	}

	public String toString() {
		return m_type + " " + super.toString();
	}

	/**
	 * Chosen only when the argument's static type is ComponentInstallation; it matches on type
	 * and, through Component, on server.
	 */
	public boolean equals(ComponentInstallation other) {
		if (m_type.equals(other.m_type) && super.equals(other)) {
			return true;
		} else {
			return false;
		}
	}

	public int hashCode() {
		return m_type.hashCode() + super.hashCode();
	}

	public TransferredFiles getTransferredFiles(SetupProcess setupProcess) throws PssInternalException {
		return getTransferredFiles(setupProcess, null);
	}

	public TransferredFiles getTransferredFiles(SetupProcess setupProcess, String subType)
			throws PssInternalException {
		TransferredFiles files = RegisteredProducts.getInstance().getSetupHandlers()
				.getTransferredFiles(setupProcess, this, subType);

		PackagesSpecifier filesHandler = m_type.getFilesHandler();
		if (filesHandler != null) {
			// A null subType selects the handler overload without a subtype, which is what the
			// one-argument getTransferredFiles passes.
			if (subType == null) {
				files.addFiles(filesHandler.getFilesForInstallationComponent(setupProcess, getServer()));
			} else {
				files.addFiles(filesHandler.getFilesForInstallationComponent(setupProcess, getServer(), subType));
			}
		}

		return files;
	}

	public DbInstallation getDbInstallation(boolean includeUnmonitored, boolean required) throws PssInternalException {
		return DbInstallation.loadByServerProductAndType(getServer(), m_type.getProductCode(),
				m_type.getInstallationCode(), includeUnmonitored, required);
	}

	public boolean equals(Component other) {
		// Reached through Component.equals(Object), so contains on a list of components treats two
		// as the same when server and type match; the cast expects the other object to be a
		// ComponentInstallation.
		ComponentInstallation component = (ComponentInstallation) other;
		return getServer().equals(component.getServer())
				&& getComponentInstallationType().equals(component.getComponentInstallationType());
	}
}
