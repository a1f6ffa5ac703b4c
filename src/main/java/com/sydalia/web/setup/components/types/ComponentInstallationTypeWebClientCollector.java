/*
 * Defines the single-server installation type for the web client collector. On registry add, it
 * creates the collector folder, fills it from a default XML file and stores the collector
 * settings. A server is accepted only when it supports the standard JRE agent. Packages come from
 * the web collector package specifier. The installers run the collector installer, then agent
 * control, in the order they are added.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.WebClientCollectorSettings;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebCollector;
import com.sydalia.web.setup.components.installers.InstallerWebClientCollector;

import java.io.File;

public class ComponentInstallationTypeWebClientCollector extends ComponentInstallationTypeUnique  
{
	public ComponentInstallationTypeWebClientCollector() 
	{
		super(RegisteredProductWeb.PRODUCT_CODE, RegisteredProductWeb.INSTALLATION_CLIENT_COLLECTOR);
	}

	//single server
	
	@Override
	public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{
		
		// This path has no leading slash, unlike the one used by the focal type.
		String path = "registry/products/indepth-web/collector";
		
		// The folder is created before the default file is written into it.
		RegistryWrapper.createDir(path, process);
		// The default file is found in a "ww" subfolder, joined with the platform's file
		// separator.
		new RegistryDefaultFile("ww" + File.separator + "www-collector.xml").setToRegistry(path, process.getProxy());
		
		//collector settings
		new WebClientCollectorSettings().setToRegistry(process);

	}
	
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{
	
	}
	
	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		
		// A server without standard JRE agent support is rejected; every other server is accepted.
		if (!JreFiles.isStandardJreAgentSupported(dbServer)) {
			return false;
		}

		return true;
	}
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierWebCollector();
	}
	
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		
		// The collector installer is added before agent control, so agent control comes after the
		// collector installation in the list.
		installers.addInstaller(new InstallerWebClientCollector(process, installation));
		
		installers.addInstaller(new AgentControl(process, installation));


		return installers;
	}
}
