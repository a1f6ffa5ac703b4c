/*
 * Describes the I3fp focal installation type under the infrastructure product code. Its registry
 * hooks for add and remove do nothing. getFilesHandler returns a new PackagesSpecifierI3fp on each
 * call. getInstallers builds a fresh Installers set for the given setup process and component
 * installation.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.files.PackagesSpecifierI3fp;
import com.sydalia.infra.setup.components.installers.framework.InstallerDetach;
import com.sydalia.infra.setup.components.installers.framework.InstallerI3fpActionItem;
import com.sydalia.infra.setup.components.installers.server.InstallerServerOsScript;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeFocal;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Focal installation type I3fp, under the infrastructure product code.
 */
public class ComponentInstallationTypeI3fp extends ComponentInstallationTypeFocal
{
	public ComponentInstallationTypeI3fp()
	{
		// The product code is fixed here, so the no-argument constructor takes none from callers.
		super(RegisteredProductInfrastructure.PRODUCT_CODE);
	}

	/**
	 * I3fp adds and removes no registry entries.
	 */
	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer)
			throws PssInternalException
	{
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// A new specifier is returned on each call; nothing is cached on this type.
		return new PackagesSpecifierI3fp();
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess,
			ComponentInstallation componentInstallation) throws PssInternalException
	{
		// I3fp uses only the action-item, detach and OS-script installers. It has none of the
		// server, relay or authentication installers that Ba uses.
		Installers r = new Installers();
		// Each installer gets the same process and component installation that were passed in, and
		// they are added in this order.
		r.addInstaller(new InstallerI3fpActionItem(setupProcess, componentInstallation));
		r.addInstaller(new InstallerDetach(setupProcess, componentInstallation));
		r.addInstaller(new InstallerServerOsScript(setupProcess, componentInstallation));
		return r;
	}
}
