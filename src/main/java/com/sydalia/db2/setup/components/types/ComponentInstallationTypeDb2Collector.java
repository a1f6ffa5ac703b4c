/*
 * Describes the DB2 collector installation type to the setup core. It accepts every server and
 * leaves all four registry hooks, server-wide and per instance, as no-ops. It also names the
 * package set to send and builds the installers for one installation. Per-instance registry work
 * comes from InstallerInstanceDb2 in the installer list, not from these hooks.
 */
package com.sydalia.db2.setup.components.types;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.files.PackagesSpecifierDb2Collector;
import com.sydalia.db2.setup.components.installers.InstallerDb2Collector;
import com.sydalia.db2.setup.components.installers.InstallerDb2CollectorActionItems;
import com.sydalia.db2.setup.components.installers.InstallerInstanceDb2;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The DB2 collector, installed on the DB2 server itself. Its registry hooks are empty: the
 * instance and product trees, the connection pool and the instance rows are the work of
 * InstallerInstanceDb2.
 */
public class ComponentInstallationTypeDb2Collector extends ComponentInstallationTypeCollector
{
	public ComponentInstallationTypeDb2Collector()
	{
		super(RegisteredProductDb2.PRODUCT_CODE, RegisteredProductDb2.INSTALLATION_COLLECTOR);
	}

	@Override
	public boolean isServerValid(DbServer dbServer) throws PssInternalException
	{
		// The DbServer is not examined, so no server is ever rejected for this type.
		return true;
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
	public void registryAddPerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
	}

	@Override
	public void registryRemovePerInstance(SetupProcess process, DbServer dbServer, DbInstance dbInstance) throws PssInternalException
	{
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// A new specifier is made on each call, and none is kept in this object.
		return new PackagesSpecifierDb2Collector();
	}

	@Override
	public Installers getInstallers(SetupProcess process, ComponentInstallation installation) throws PssInternalException
	{
		// The installers are added in this order: the collector, its action items, the instance
		// work and agent control. A new list is built for each call.
		Installers installers = new Installers();
		installers.addInstaller(new InstallerDb2Collector(process, installation));
		installers.addInstaller(new InstallerDb2CollectorActionItems(process, installation));
		// It is built from the process alone, not from the installation, so its work is not tied
		// to this installation object.
		installers.addInstaller(new InstallerInstanceDb2(process));
		// The extra true argument is the difference from the focal type, which calls the
		// two-argument AgentControl constructor.
		installers.addInstaller(new AgentControl(process, installation, true));
		return installers;
	}
}
