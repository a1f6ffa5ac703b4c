/*
 * Sets up the J2EE focal point component. registryAdd creates a fixed focalpoint registry folder
 * and loads it from the default focalpoint.xml; removal leaves the registry unchanged. The
 * component also supplies its package specifier and an ordered set of installers for the setup
 * flow.
 */
package com.sydalia.j2ee.setup.components.types;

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
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.j2ee.setup.components.files.PackagesSpecifierJ2eeFocal;
import com.sydalia.j2ee.setup.components.installers.InstallerJ2eeFocal;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class ComponentInstallationTypeJ2eeFocal extends ComponentInstallationTypeFocal
{

	public ComponentInstallationTypeJ2eeFocal()
	{
		super(RegisteredProductJ2ee.PRODUCT_CODE);

	}

	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		// The registry path always uses forward slashes, while the default file name is built with
		// the platform's File.separator.
		String path = "/registry/products/j2ee/focalpoint";
		RegistryWrapper.createDir(path, process);
		new RegistryDefaultFile("j2ee" + File.separator + "focalpoint.xml").setToRegistry(path, process.getProxy());
	}

	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
		//DO NOTHING	
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierJ2eeFocal();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();		
		// Installers run in this order: the J2EE focal installer, the focal informer, then agent
		// control.
		installers.addInstaller(new InstallerJ2eeFocal(process, installation));
		installers.addInstaller(new InstallerFocalInformer(process, installation));
		installers.addInstaller(new AgentControl(process, installation));
		return installers;
	}
}
