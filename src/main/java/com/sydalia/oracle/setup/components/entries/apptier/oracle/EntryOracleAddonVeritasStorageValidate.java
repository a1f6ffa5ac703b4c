/*
 * Check at SYNTAX priority that install-veritas-storage holds a boolean; it does not act on the
 * value of the flag.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collection Entry: Add-ons - Veritas storage - validate.
 */
public class EntryOracleAddonVeritasStorageValidate extends CollectionEntryNoResponse
{
	/**
	 * Constructor.
	 * @param process	Setup Process.
	 * @throws PssInternalException
	 */
	public EntryOracleAddonVeritasStorageValidate(
			SetupProcess process)
	throws PssInternalException
	{
		super(process);
		addScope("install-veritas-storage");
	}
	
	@Override
	protected CollectionEntryPriority getPriority()
	throws PssInternalException
	{
		// SYNTAX is the same priority the ASM add-on syntax entry uses for its own boolean check.
		return CollectionEntryPriority.SYNTAX;
	}
	
	@Override
	protected void execute()
	throws PssInternalException
	{
		getParameters().validateBoolean("install-veritas-storage", true);
	}
}
