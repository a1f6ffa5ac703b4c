/*
 * Defines the unique installation type registered as INSTALLATION_MAIN. Its installed record is
 * found through DbInstallation.loadByComponentInstallationTypeUnique, and the chain from that
 * record to its server and then to the server's proxy serves getInstalledDbServer and getProxy. No
 * package specifier or installers are provided, because both return null. A server is valid only
 * when it supports the standard JRE agent, and the registry hooks do nothing.
 */
package com.sydalia.infra.setup.components.types;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeUnique;
import com.sydalia.infra.setup.core.files.JreFiles;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeMain extends ComponentInstallationTypeUnique
{
	public ComponentInstallationTypeMain()
	{
		super(RegisteredProductInfrastructure.PRODUCT_CODE,
				RegisteredProductInfrastructure.INSTALLATION_MAIN);
	}

	public DbServer getInstalledDbServer() throws PssInternalException
	{
		return getInstalledDbInstallation().getServer();
	}

	public DbInstallation getInstalledDbInstallation() throws PssInternalException
	{
		// The lookup passes true as its last flag, whereas isInstalled makes the same call with
		// false.
		return DbInstallation.loadByComponentInstallationTypeUnique(this, false, true);
	}

	public boolean isInstalled() throws PssInternalException
	{
		// A null lookup result means the type is not installed; any non-null record counts as
		// installed.
		if(DbInstallation.loadByComponentInstallationTypeUnique(this, false, false) == null)
			return false;

		else
			return true;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// This type has no package specifier, so callers receive null.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess,
			ComponentInstallation componentInstallation) throws PssInternalException
	{
		// No installers are built for this type, so callers receive null.
		return null;
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		return JreFiles.isStandardJreAgentSupported(dbServer);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer dbServer) throws PssInternalException
	{
	}

	public DbProxy getProxy() throws PssInternalException
	{
		// The proxy is reached through the installed record's server, so this performs the same
		// lookup as getInstalledDbInstallation.
		return getInstalledDbServer().getProxy();
	}
}
