/*
 * Describes how the SAP focal-point component is installed on Windows servers. On registry add it
 * creates the SAP focal-point registry directory and fills it from a default XML file kept under
 * the sap folder, while removal does nothing. Its package files come from the SAP focal packages
 * specifier. Its installers run in a fixed order: the SAP focal installer, the focal informer,
 * then agent control.
 */
package com.sydalia.sap.setup.components.types;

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
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.files.PackagesSpecifierSapFocal;
import com.sydalia.sap.setup.components.installers.InstallerSapFocal;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeSapFocal extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypeSapFocal()
	{
		// Only the product code is passed; unlike the collector type, no installation kind is
		// given.
		super(RegisteredProductSap.PRODUCT_CODE);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		String key = "/registry/products/indepth-sap/focalpoint";
		// The directory key is created before the default file's content is written under it
		// through the process's database proxy.
		RegistryWrapper.createDir(key, setupProcess);
		// Built with File.separator, so the path reads sap\focalpoint.xml on Windows and
		// sap/focalpoint.xml elsewhere.
		RegistryDefaultFile defaultFile = new RegistryDefaultFile("sap" + File.separator + "focalpoint.xml");
		defaultFile.setToRegistry(key, setupProcess.getProxy());
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// noop
	}

	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		if (server.getOsFlavor().equals(new OsFlavorWindows()))
			return true;
		else
			return false;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierSapFocal();
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		Installers installers = new Installers();
		installers.addInstaller(new InstallerSapFocal(setupProcess, componentInstallation));
		installers.addInstaller(new InstallerFocalInformer(setupProcess, componentInstallation));
		// Agent control here is built without the per-instance flag that the collector type
		// passes.
		installers.addInstaller(new AgentControl(setupProcess, componentInstallation));
		return installers;
	}
}
