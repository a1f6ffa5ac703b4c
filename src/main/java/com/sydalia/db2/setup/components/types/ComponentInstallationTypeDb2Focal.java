/*
 * Describes the DB2 focal point installation type. On registry add it creates the focalpoint
 * directory under the DB2 product tree and fills it from the focalpoint.xml defaults file.
 * Registry remove does nothing. The type also supplies the focal package set and three installers:
 * the DB2 focal installer, the focal informer and agent control.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2Focal;
import com.sydalia.db2.setup.components.installers.InstallerDb2Focal;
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

/**
 * Focal point installation type of the DB2 product. On add it seeds the focal defaults of the
 * product tree; on remove it does nothing.
 */
public class ComponentInstallationTypeDb2Focal extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypeDb2Focal()
	{
		super(RegisteredProductDb2.PRODUCT_CODE);
	}

	@Override
	public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
	{
		// Builds a path such as "/registry/products/" + DB2_PRODUCT_FOLDER + "/focalpoint", taken
		// from the product folder constant and not from the server.
		String registryPath = "/registry/products/" + RegisteredProductDb2.DB2_PRODUCT_FOLDER + "/focalpoint";
		// The directory has to exist before the defaults on the next line are written into it.
		RegistryWrapper.createDir(registryPath, process);
		// The defaults file is found under DB2_DEFAULTS_FOLDER and written through the process's
		// proxy. dbServer is not used.
		new RegistryDefaultFile(RegisteredProductDb2.DB2_DEFAULTS_FOLDER + "/focalpoint.xml").setToRegistry(registryPath, process.getProxy());
	}

	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
	{
		//nothing to do in focal point
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierDb2Focal();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		installers.addInstaller(new InstallerDb2Focal(process, installation));
		installers.addInstaller(new InstallerFocalInformer(process, installation));
		// This uses the two-argument form, unlike the collector type, which passes an extra true.
		installers.addInstaller(new AgentControl(process, installation));
		return installers;
	}
}
