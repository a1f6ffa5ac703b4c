/*
 * Defines the focal installation type for the web product. On registry add, it creates the
 * focal-point folder and fills it from a default XML file, then writes the default JDBC
 * connection-pool file under the pools folder for "ww". The files come from the web focal package
 * specifier. The installers run the web focal installer, then the focal informer, then agent
 * control.
 */
package com.sydalia.web.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;
import com.sydalia.web.setup.components.files.PackagesSpecifierWebFocal;
import com.sydalia.web.setup.components.installers.InstallerWebFocal;

import java.io.File;

public class ComponentInstallationTypeWebFocal extends ComponentInstallationTypeFocal 
{

	public ComponentInstallationTypeWebFocal() 
	{
		// Only the product code is passed; unlike the collector types, no installation code is
		// given.
		super(RegisteredProductWeb.PRODUCT_CODE);
	}

	@Override
	public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{
		String path = "/registry/products/indepth-web/focal-point";
		// The folder is created before the default file is set into it.
		RegistryWrapper.createDir(path, process);
		// The default file is found in a "ww" subfolder joined with the platform separator; the
		// connection-pool file that follows is written to a separate registry branch.
		new RegistryDefaultFile("ww" + File.separator + "www-fp.xml").setToRegistry(path, process.getProxy());
		
		//connection pool
		new RegistryDefaultFile("ww" + File.separator + "www-connection-pools.xml").
			setToRegistry("registry/connection-pools/jdbc/pools/ww", process.getProxy());
	}
	
	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException 
	{
	
	}
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierWebFocal();
	}
	
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		
		// The web focal installer comes first, so the informer and agent control follow it in the
		// list.
		installers.addInstaller(new InstallerWebFocal(process, installation));
		installers.addInstaller(new InstallerFocalInformer(process, installation));
		installers.addInstaller(new AgentControl(process, installation));

		return installers;
	}
}
