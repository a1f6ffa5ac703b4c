/*
 * Defines the storage mapping tier for the setup framework: its instance technology, the entries
 * that collect its settings, how stored settings are reloaded and the single component it
 * installs. Collection adds three mapping-specific entries after the base entries. Loading runs
 * the base load and then the mapping type's registry load into this process.
 * InstallerStorageMapping casts its setup process to this class and reads the instance name and
 * emc-* parameters from it.
 */
package com.sydalia.storage.setup.components.processes;

import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierName;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierLocal;
import com.sydalia.infra.setup.core.process.SetupProcesses;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.entries.apptier.os.EntryOsSetInstance;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * Storage mapping tier process ("apptier-SM"): one mapping agent per server, whose instance is
 * named after that server. The EMC and ASM settings travel through the mapping type's registry
 * parameters.
 */
public class SetupProcessTierStorageMapping extends SetupProcessAppTierLocal
{
	@Override
	public TechnologyCode getInstanceTechnology()
	{
		return RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING;
	}

	/**
	 * Unlike the two Sybase tiers, this tier lists no focal or other required process and returns
	 * null, not an empty SetupProcesses.
	 */
	@Override
	protected SetupProcesses getRequiredProcesses() throws PssInternalException
	{
		return null;
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException
	{
		// The base entries come first. The server choice is bound to the mapping type, and it is
		// followed by the OS instance entry and the tier name.
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryGetServers(this, RegisteredProductStorage.TYPE_MAPPING));
		entries.addEntry(new EntryOsSetInstance(this));
		entries.addEntry(new EntryAppTierName(this));
		return entries;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException
	{
		// The base load runs first. The mapping type's registry load then fills this process's
		// parameters, which is where the installer reads emc-database-file and the gatekeeper
		// values.
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		RegisteredProductStorage.TYPE_MAPPING.registryLoad(this, loadPasswords);
	}

	@Override
	protected ComponentsInstallations getComponents() throws PssInternalException
	{
		ComponentsInstallations installations = new ComponentsInstallations();
		// Exactly one component is produced: a mandatory collector of the mapping type.
		installations.addComponentInstallation(new FactoryComponentInstallation().produceMandatoryCollector(this, RegisteredProductStorage.TYPE_MAPPING));
		return installations;
	}
}
