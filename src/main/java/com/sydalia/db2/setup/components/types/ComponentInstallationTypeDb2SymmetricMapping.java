/*
 * Describes the DB2 Symmetrix mapping installation type. It accepts every server, does nothing in
 * any registry hook and sends no packages. Its only work is the single storage installer. Because
 * of that, adding or removing this installation leaves the registry as it was.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.installers.InstallerDb2Storage;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Storage mapping of a DB2 instance on a Symmetrix array. Its only work is the storage script of
 * InstallerDb2Storage; the registry hooks are empty and no files are sent.
 */
public class ComponentInstallationTypeDb2SymmetricMapping extends ComponentInstallationTypeCollector
{
	public ComponentInstallationTypeDb2SymmetricMapping()
	{
		super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_SYMMETRIC_MAPPING);
	}

	@Override
	public void registryAddPerInstance(SetupProcess process, DbServer server, DbInstance dbInstance) throws PssInternalException
	{
	}

	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer server, DbInstance dbInstance) throws PssInternalException
	{
	}

	@Override
	public void registryAdd(SetupProcess process, DbServer dbServer) throws PssInternalException
	{
	}

	@Override
	public void registryRemove(SetupProcess process, DbServer dbServer) throws PssInternalException
	{
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// The server is not inspected, so this type is valid on every server.
		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// This returns null, not a specifier, so a caller must handle a missing package set for
		// this type.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();
		// This is the single installer in the list. It gets both the process and this
		// installation.
		installers.addInstaller(new InstallerDb2Storage(process, componentInstallation));
		return installers;
	}
}
