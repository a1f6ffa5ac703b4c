/*
 * Registers the PeopleSoft extension of SQL Server as a collector installation type under the SQL
 * Server product code. Any server is accepted, and the type writes and removes nothing in the
 * registry. It also hands back no package specifier and no installers, so it adds no files or
 * install steps of its own to a setup run.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collector installation type of the PeopleSoft extension of a SQL Server instance; the extension
 * itself is installed by InstallerInstanceSqlServer (PeopleSoftInstance). Every registry hook is empty, and
 * it supplies neither package files nor installers.
 */
public class ComponentInstallationTypeSqlServerPeopleSoft extends ComponentInstallationTypeCollector
{
	public ComponentInstallationTypeSqlServerPeopleSoft()
	{
		super( RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_PEOPLESOFT );
	}


	@Override
	public boolean isServerValid( DbServer dbServer ) throws PssInternalException
	{
		// Unlike the Hitachi and HP storage types, which reject servers whose OS type is not
		// Windows, this type makes no operating-system check and accepts every server.
		return true;
	}

	@Override
	public void registryAdd( SetupProcess setupProcess, DbServer dbServer ) throws PssInternalException
	{

	}

	@Override
	public void registryAddPerInstance( SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance ) throws PssInternalException
	{
	}

	@Override
	public void registryRemove( SetupProcess process, DbServer dbServer ) throws PssInternalException
	{
	}

	@Override
	public void registryRemovePerInstance( SetupProcess process, DbServer dbServer, DbInstance dbInstance ) throws PssInternalException
	{
	}



	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// Returns null rather than an empty specifier, the same as the Hitachi and HP types.
		return null;
	}

	@Override
	public Installers getInstallers( SetupProcess process, ComponentInstallation installation ) throws PssInternalException
	{
		// As with the files handler, null stands for "no installers" rather than an empty
		// Installers object.
		return null;
	}

}
