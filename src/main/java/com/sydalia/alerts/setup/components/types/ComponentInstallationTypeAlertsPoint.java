/*
 * Describes the alerts point component, which is set up per database server. Registry add creates
 * a directory named after the server and fills it from the pulsepoint default file. A server
 * qualifies only if it supports the standard JRE agent, and installation runs the point installer
 * plus agent control.
 */
package com.sydalia.alerts.setup.components.types;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsPoint;
import com.sydalia.alerts.setup.components.files.PackagesSpecifierAlertsPoint;
import com.sydalia.alerts.setup.components.installers.InstallerAlertsPoint;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeAlertsPoint extends ComponentInstallationType {
	
	public ComponentInstallationTypeAlertsPoint () {
		super(RegisteredProductAlertsPoint.PRODUCT_CODE, RegisteredProductAlertsPoint.INSTALLATION_POINT);
	}
	
	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException {
		// Example: a server named db01 gets /registry/products/alerts/pulsepoint/db01, so each
		// server keeps its own configuration.
		String registryPath = "/registry/products/alerts/pulsepoint/" + server.getName();
		RegistryWrapper.createDir(registryPath, setupProcess);
		new RegistryDefaultFile("alerts" + File.separator + "pulsepoint.xml").setToRegistry(registryPath, setupProcess.getProxy());
	}

	/**
	 * This type removes nothing from the registry.
	 */
	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException {
	}
	
	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException {
		
		// Validity rests entirely on JRE agent support; no other server property is checked here.
		return JreFiles.isStandardJreAgentSupported(server);
	}
	

	@Override
	public Installers getInstallers(SetupProcess setupProcess,
			ComponentInstallation componentInstallation) throws PssInternalException {
		
		// Two installers: the alerts point installer, then agent control.
		Installers ret = new Installers();
		
		ret.addInstaller(new InstallerAlertsPoint(setupProcess, componentInstallation));
		ret.addInstaller(new AgentControl(setupProcess, componentInstallation));
		
		return ret;
	}
	
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException {
		return new PackagesSpecifierAlertsPoint();
	}
	
}
