/*
 * Registers the storage product's setup behaviour. reportSetupProcesses returns a new set holding
 * only a SetupProcessTierStorageMapping. The files, components, collection-entries and installers
 * getters all return null, and loadParameters does nothing, so callers of this handler must handle
 * null from each getter.
 */
package com.sydalia.storage.setup.components;

import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.files.PackagesSpecifier;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.processes.SetupProcessTierStorageMapping;

/**
 * Storage setup handler: it only reports the storage mapping process; the mapping's files,
 * registry and installers come from its component type.
 */
public class ProductSetupHandlerStorage extends ProductSetupHandler
{
	@Override
	public PackagesSpecifier getFilesHandler(ComponentInstallation componentInstallation) throws PssInternalException
	{
		// This returns null for every component installation, not an empty specifier.
		return null;
	}

	@Override
	public ComponentsInstallations getComponents(SetupProcess setupProcess) throws PssInternalException
	{
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries(SetupProcess setupProcess) throws PssInternalException
	{
		return null;
	}

	@Override
	public Installers getInstallers(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
	{
		return null;
	}

	@Override
	public void loadParameters(SetupProcess setupProcess, LoadPasswords loadPasswords) throws PssInternalException
	{
	}

	@Override
	public SetupProcesses reportSetupProcesses() throws PssInternalException
	{
		// A new SetupProcesses is built on each call, so a caller that adds to the returned set
		// does not change what later calls report.
		SetupProcesses processes = new SetupProcesses();
		processes.addSetupProcess(new SetupProcessTierStorageMapping());
		return processes;
	}
}
