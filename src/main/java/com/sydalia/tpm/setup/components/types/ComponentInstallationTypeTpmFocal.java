/*
 * Describes the TPM focal component type, bound to the TPM product code. On add it creates the tpm
 * focalpoint directory in the registry, then fills it from the default file tpm/focalpoint.xml
 * through the process proxy. On removal it does nothing, so those registry values stay. Its
 * packages come from PackagesSpecifierTpmFocal. Installation runs through three installers, added
 * in this order: the standard focal installer, the focal informer and agent control.
 */
package com.sydalia.tpm.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.focal.InstallerFocalInformer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.RegistryDefaultFile;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;
import com.sydalia.tpm.setup.components.files.PackagesSpecifierTpmFocal;

/**
 * Focal point of the TPM product: on add it seeds the focal defaults of the tpm tree and leaves
 * them on removal; it ships the TPM focal packages and installs through the standard focal
 * installer.
 */
public class ComponentInstallationTypeTpmFocal extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypeTpmFocal()
	{
		// Ties the type to the shared TPM product code, the one that RegisteredProductTpm returns.
		super(RegisteredProductTpm.PRODUCT_CODE);
	}

	@Override
	public void registryAdd(SetupProcess process, DbServer server) throws PssInternalException
	{
		String path = "/registry/products/tpm/focalpoint";
		// The directory has to exist before the default file is set into it, so the creation comes
		// first.
		RegistryWrapper.createDir(path, process);
		// The defaults are written under the same path through the proxy of the process.
		new RegistryDefaultFile("tpm/focalpoint.xml").setToRegistry(path, process.getProxy());
	}

	@Override
	public void registryRemove(SetupProcess process, DbServer server) throws PssInternalException
	{
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		return new PackagesSpecifierTpmFocal();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		Installers installers = new Installers();
		// The installers are added in sequence. The standard focal installer is the only one that
		// also receives this type.
		installers.addInstaller(new InstallerFocalStandard(this, process, installation));
		installers.addInstaller(new InstallerFocalInformer(process, installation));
		installers.addInstaller(new AgentControl(process, installation));
		return installers;
	}
}
