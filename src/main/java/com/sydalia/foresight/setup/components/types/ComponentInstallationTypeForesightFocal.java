/*
 * Describes how the Foresight focal-point component is installed: it records the focal database
 * host in the product registry, names the package specifier for its files, and builds the
 * installer list. registryAdd creates the registry directory before setting the value beneath it,
 * then syncs that directory to the proxy of the setup process. registryRemove is empty, so this
 * type removes no registry entries.
 */
package com.sydalia.foresight.setup.components.types;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.foresight.setup.components.files.PackagesSpecifierForesightFocal;
import com.sydalia.foresight.setup.components.installers.InstallerForesightFocal;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControlFramework;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeForesightFocal extends ComponentInstallationTypeFocal {

	public ComponentInstallationTypeForesightFocal() { super(RegisteredProductForesight.PRODUCT_CODE); }
	
	// component registry
	
	@Override
	public void registryAdd(SetupProcess process, DbServer focalDbServer)
			throws PssInternalException {
 		String regDir = "/registry/products/foresight/focalpoint";
		RegistryWrapper.createDir(regDir, process);

		String regPath = regDir + "/database/host";
		// Stores the focal database server's name as the value at
		// /registry/products/foresight/focalpoint/database/host.
		RegistryWrapper.setValue(regPath, focalDbServer.getName(), process);
		
		// Syncs the whole focalpoint directory, not only the host value, to the proxy that owns
		// this setup process.
		QuickRegistryFileSync.syncFileToProxyByPath(regDir, process.getProxy().getId(), false);
	}

	@Override
	public void registryRemove(SetupProcess process, DbServer focalDbServer) throws PssInternalException { }
	
	// files
	
	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException { return new PackagesSpecifierForesightFocal(); }
	
	// installers
	
	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation)
			throws PssInternalException {
		// Adds three installers in order: the Foresight focal installer, the focal informer, then
		// the agent control framework. Each one gets the same process and component installation.
		Installers installers = new Installers();

		installers.addInstaller(new InstallerForesightFocal(process, componentInstallation));
		installers.addInstaller(new InstallerFocalInformer(process, componentInstallation));
		installers.addInstaller(new AgentControlFramework(process, componentInstallation));

		return installers;
	}
}
