/*
 * Describes how the SAP collector component is installed: it accepts only Windows servers, names
 * no package files and leaves every registry hook empty. Its installers are built only for a SAP
 * application-tier setup process, where a collector installer runs before an agent-control step
 * whose per-instance mode comes from the SAP product settings. Database removal is skipped for
 * application-tier processes and otherwise left to the parent type.
 */
package com.sydalia.sap.setup.components.types;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.installers.predefined.AgentControl;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorWindows;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.sap.setup.components.installers.InstallerSapCollector;
import com.sydalia.sap.setup.components.processes.SetupProcessAppTierSap;
import com.sydalia.shared.exception.PssInternalException;

public class ComponentInstallationTypeSapCollector extends ComponentInstallationTypeCollector
{

	public ComponentInstallationTypeSapCollector()
	{
		// Binds the type to the SAP product code and to the collector installation kind registered
		// for SAP.
		super(RegisteredProductSap.PRODUCT_CODE, RegisteredProductSap.INSTALLATION_COLLECTOR);
	}

	@Override
	public void registryAdd(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// noop
	}

	@Override
	public void registryRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// noop
	}

	@Override
	public boolean isServerValid(DbServer server) throws PssInternalException
	{
		// Accepts a server only when its OS flavor equals a Windows flavor; any other flavor
		// yields false.
		if (server.getOsFlavor().equals(new OsFlavorWindows()))
			return true;
		else
			return false;
	}

	@Override
	public PackagesSpecifier getFilesHandler() throws PssInternalException
	{
		// Returns null: the collector names no package specifier.
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		// Any other process kind gets null here, not an empty Installers.
		if (setupProcess instanceof SetupProcessAppTierSap)
		{
			boolean perInstance = RegisteredProductSap.isAgentPerInstance();
			Installers installers = new Installers();
			// Added in this order, so the collector installer comes before agent control.
			installers.addInstaller(new InstallerSapCollector(setupProcess, componentInstallation));
			installers.addInstaller(new AgentControl(setupProcess, componentInstallation, perInstance));
			return installers;
		}

		return null;
	}

	@Override
	public void registryAddPerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance)
			throws PssInternalException
	{
		// noop
	}

	@Override
	public void registryRemovePerInstance(SetupProcess setupProcess, DbServer server, DbInstance instance)
			throws PssInternalException
	{
		// noop
	}

	public void registryLoad(SetupProcess setupProcess) throws PssInternalException
	{
		// noop
	}

	@Override
	protected void dbRemove(SetupProcess setupProcess, DbServer server) throws PssInternalException
	{
		// Application-tier processes leave the database records in place; only other process kinds
		// reach the parent removal.
		if (setupProcess instanceof SetupProcessAppTier)
			return;

		super.dbRemove(setupProcess, server);
	}
}
