/*
 * Declares the SQL Server symmetric mapping component as a collector-type installation that never
 * touches the registry. Each of its four registry hooks, both per server and per instance, is
 * empty. Its only work is the InstallerSqlServerSymmetric returned by getInstallers. It accepts
 * any server and supplies no package files.
 */
package com.sydalia.sqlserver.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.installers.apptiers.InstallerSqlServerSymmetric;

public class ComponentInstallationTypeSqlServerSymmetricMapping extends ComponentInstallationTypeCollector
{
	public ComponentInstallationTypeSqlServerSymmetricMapping()
	{
		// Registered under the product's symmetric mapping installation code, the same kind of
		// installation that the symmetric collector checks for before removing its database
		// records.
		super(RegisteredProductSqlServer.PRODUCT_CODE, RegisteredProductSqlServer.INSTALLATION_SYMMETRIC_MAPPING);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
		// DO nothing
	}

	/**
	 * The per-instance hooks of the collector base are overridden as well, so no registry work
	 * happens for individual instances either.
	 */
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
		// No OS or server check is made; any server is valid.
		return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// Returns null instead of a PackagesSpecifier, so this type carries no files of its own.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		Installers installers = new Installers();
		// A new Installers holding one symmetric installer is created on each call, bound to the
		// given process and component.
		installers.addInstaller(new InstallerSqlServerSymmetric(setupProcess, componentInstallation));
		return installers;
	}

}
