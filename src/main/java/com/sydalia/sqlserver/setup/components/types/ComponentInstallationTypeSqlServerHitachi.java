package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.types.OsTypeWindows;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Hitachi storage of a SQL Server instance, chosen through "install-storage-type" and limited to Windows
 * servers. Like the Windows storage it writes no registry entries, ships no packages and returns
 * no installers: the SQL Server collector reads the storage type it was installed with.
 */
public class ComponentInstallationTypeSqlServerHitachi extends ComponentInstallationTypeCollector
{

	public ComponentInstallationTypeSqlServerHitachi()
	{
		super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_HITACHI);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// nothing
	}

	@Override
	public void registryAddPerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
		// nothing
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// nothing
		
	}

	@Override
	public void registryRemovePerInstance(SetupProcess setupProcess, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
		// nothing
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// Compared by equals against a fresh OsTypeWindows, not by identity. A server whose
		// getOsType() returns null throws here.
		if (!dbServer.getOsType().equals(new OsTypeWindows()))
		{
			return false;
		}
		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// Both getFilesHandler and getInstallers return null rather than empty objects, so callers
		// must handle null.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		return null;
	}
}
