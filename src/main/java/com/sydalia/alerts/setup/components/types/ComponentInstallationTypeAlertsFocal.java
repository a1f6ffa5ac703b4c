/*
 * Describes the alerts focal component. On registry add it seeds the pf JDBC pool and the
 * pulsefocal, mom, snmp and mail configuration directories from bundled default XML files. It then
 * records the database server name and syncs that one entry to the proxy. It also supplies the
 * component's installers and package specifier, and leaves the registry unchanged on removal.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsFocal;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsAttach;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeAlertsFocal extends ComponentInstallationTypeFocal {

	public ComponentInstallationTypeAlertsFocal() {
		super(RegisteredProductAlertsFocal.PRODUCT_CODE);
	}

 
	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException {
		
		// Default file for the pf JDBC connection pool, copied to the pool path below through the
		// setup's proxy.
		RegistryDefaultFile registryDefaultFile = new RegistryDefaultFile("alerts" + File.separator + "pf.xml");
		
		registryDefaultFile.setToRegistry("registry/connection-pools/jdbc/pools/pf", setupProcess.getProxy());
		
		handleRegistryDefault("pulsefocal", setupProcess);
		handleRegistryDefault("mom", setupProcess);
		handleRegistryDefault("snmp", setupProcess);
		handleRegistryDefault("mail", setupProcess);
		
		// set DB server name
		String registryPath = "/registry/products/alerts/pulsefocal/server";
		// Written after the pulsefocal defaults are placed, so this server name is the value left
		// at that path.
		RegistryWrapper.setValue(registryPath, server.getName(), setupProcess);
		// Pushes just this one path to the setup's proxy, identified by its id.
		QuickRegistryFileSync.syncFileToProxyByPath(registryPath, setupProcess.getProxy().getId(), false);
	}
	
	/**
	 * Creates the registry directory of the given configuration and sets its default file into it.
	 */
	private void handleRegistryDefault(String confFileName, SetupProcess setupProcess) throws PssInternalException {
		// For "mail" this yields /registry/products/alerts/mail, filled from the default file
		// alerts/mail.xml.
		String registryPath = "/registry/products/alerts/" + confFileName;
		RegistryWrapper.createDir(registryPath, setupProcess);
		new RegistryDefaultFile("alerts/" + confFileName + ".xml").setToRegistry(registryPath, setupProcess.getProxy());
	}

	
	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException {
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess,
			ComponentInstallation componentInstallation) throws PssInternalException {
		
		// Four installers, added in this order: focal, attach, focal informer and agent control
		// framework.
		Installers ret = new Installers();

		ret.addInstaller(new InstallerAlertsFocal(setupProcess, componentInstallation));
		ret.addInstaller(new InstallerAlertsAttach(setupProcess, componentInstallation));
		ret.addInstaller(new InstallerFocalInformer(setupProcess, componentInstallation));
		ret.addInstaller(new AgentControlFramework(setupProcess, componentInstallation));		
		
		return ret;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		// A new specifier is created on each call.
		return new PackagesSpecifierAlertsFocal();
	}

}
