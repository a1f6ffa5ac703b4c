/*
 * Collects the components one setup run works on, in insertion order and without duplicates as
 * decided by each component's equals. By default, adding a component also adds the infrastructure
 * BA component on the same server when that server is monitored and has no FOCAL installation.
 * Once the list is filled, prepare fixes every component's mode and rejects uninstalls in an
 * install run. The collection then gathers installers and transferred files from all components in
 * list order and cleans each distinct server once.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.ServerCleaner;
import com.sydalia.infra.setup.core.files.TransferredFiles;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;

public class ComponentsInstallations {

	/**
	 * Order matters here, because installers and files are collected in this order.
	 */
	private LinkedList<ComponentInstallation> m_components = new LinkedList<ComponentInstallation>();

	public void addServerComponents(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException {
		// Each installation record on the server becomes a component only if a registered type
		// recognises it; unknown ones are logged and skipped.
		for (DbInstallation dbInstallation : dbServer.getInstallations(includeUnmonitored)) {
			ComponentInstallationType type = RegisteredProducts.getInstance().getTypes().getType(dbInstallation);
			if (type == null) {
				SetupLogger.trace("cannot get type object for installation " + dbInstallation
						+ ". ignoring and continue");
				continue;
			}
			ComponentInstallation componentInstallation = new ComponentInstallation(type, dbServer);
			addComponentInstallation(componentInstallation);
		}
	}

	public void addComponentInstallation(ComponentInstallation component) throws PssInternalException {
		addComponentInstallation(component, true);
	}

	public void addComponentInstallation(ComponentInstallation component, boolean autoAddBa)
			throws PssInternalException {
		if (component == null) {
			return;
		}
		// contains goes through Component.equals(Object), so the duplicate test uses the subclass
		// equality, e.g. server and type for a plain installation.
		if (m_components.contains(component)) {
			return;
		}

		m_components.add(component);

		if (autoAddBa) {
			addBaComponent(component);
		}

	}

	private void addBaComponent(ComponentInstallation component) throws PssInternalException {
		// Infrastructure components get no BA of their own; together with the duplicate check,
		// this ends the recursion started by adding ba below.
		if (component.getComponentInstallationType().getProductCode()
				.equals(RegisteredProductInfrastructure.PRODUCT_CODE)) {
			return;
		}
		if (!component.getServer().getMonitored()) {
			return;
		}

		ComponentInstallation ba = new ComponentInstallation(RegisteredProductInfrastructure.TYPE_BA, component
				.getServer());
		// The BA is skipped when a FOCAL installation is recorded on the same server.
		if (RegisteredProductInfrastructure.TYPE_FOCAL.isInstalled(component.getServer(), false)) {
			return;
		}
		addComponentInstallation(ba);
	}

	public void addComponentsInstallations(ComponentsInstallations components) throws PssInternalException {
		if (components == null) {
			return;
		}
		addComponentsInstallations(components, true);
	}

	public void addComponentsInstallations(ComponentsInstallations components, boolean autoAddBa)
			throws PssInternalException {
		for (ComponentInstallation componentInstallation : components.m_components) {
			addComponentInstallation(componentInstallation, autoAddBa);
		}
	}

	public void prepare(SetupProcess setupProcess) throws PssInternalException {
		for (ComponentInstallation componentInstallation : m_components) {
			componentInstallation.prepare(setupProcess);
			// The check runs right after prepare, since only then is every mode set.
			verifyComponentMode(setupProcess, componentInstallation);
		}

	}

	private void verifyComponentMode(SetupProcess setupProcess, ComponentInstallation component)
			throws PssInternalException {
		// Only install runs are checked. In such a run prepare gives EDIT or INSTALL, so an
		// UNINSTALL mode here can only come from a preset, e.g. an optional component whose
		// install flag is false.
		if (!(setupProcess.getMode() instanceof SetupModeInstall)) {
			return;
		}

		if (component.getMode() instanceof SetupModeUninstall) {
			throw new InfraException(null, "Setup install mode is being used uninstall components. Use edit or uninstall mode to remove components. Component is "
					+ component.toString());
		}

	}

	public Installers collectInstallers(SetupProcess setupProcess) throws PssInternalException {
		Installers installers = new Installers();
		for (ComponentInstallation componentInstallation : m_components) {
			installers.addInstallers(componentInstallation.getInstallers(setupProcess));
		}
		return installers;
	}

	public TransferredFiles getTransferFiles(SetupProcess setupProcess) throws PssInternalException {
		TransferredFiles files = new TransferredFiles();
		for (ComponentInstallation mmcInstallation : m_components) {
			TransferredFiles filesFromSingle = mmcInstallation.getTransferredFiles(setupProcess);
			files.addFiles(filesFromSingle);
		}
		return files;
	}

	public void cleanPackages(SetupProcess setupProcess) throws PssInternalException {
		// Collecting servers in a set makes ServerCleaner run once per server even when several
		// components share one.
		HashSet<DbServer> servers = new HashSet<DbServer>();
		for (ComponentInstallation mmcInstallation : m_components) {
			servers.add(mmcInstallation.getServer());
		}
		cleanPackages(setupProcess, servers);
	}

	private void cleanPackages(SetupProcess setupProcess, HashSet<DbServer> servers) throws PssInternalException {
		for (DbServer dbServer : servers) {
			new ServerCleaner(setupProcess, dbServer).clean();
		}
	}

	public void dumpToLog() throws PssInternalException {
		LinkedList<String> lines = new LinkedList<String>();
		for (ComponentInstallation componentInstallation : m_components) {
			lines.add(componentInstallation.toString());
		}
		// Sorting gives the log an order that does not depend on insertion order.
		Collections.sort(lines);
		String all = "components are:\n";
		for (String line : lines) {
			all += line + "\n";
		}
		SetupLogger.trace(all);
	}

	public ComponentInstallation getComponentInstallation(ComponentInstallation componentInstallation) {
		for (ComponentInstallation item : m_components) {
			// The argument's static type binds this call to the equals(ComponentInstallation)
			// overload, which compares type and server only, so instance fields are not compared.
			if (item.equals(componentInstallation)) {
				return item;
			}
		}
		return null;
	}

	public ComponentInstallation getComponentInstallation(ComponentInstallationType type) {
		for (ComponentInstallation item : m_components) {
			// Returns the first component of this type; later ones on other servers are never
			// reached.
			if (item.getComponentInstallationType().equals(type)) {
				return item;
			}
		}
		return null;
	}

	public LinkedList<ComponentInstallation> getList() {
		// Returns the live list, so changes made by the caller bypass the duplicate check and the
		// BA handling.
		return m_components;
	}
}
