package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collection Entry for ASM addon - syntax validation
 */
public class EntryOracleAsmAddonSyntax extends CollectionEntryNoResponse
{
	/**
	 * Constructor.
	 * @param process	Setup Process.
	 * @throws PssInternalException
	 */
	public EntryOracleAsmAddonSyntax(
			SetupProcess process)
	throws PssInternalException
	{
		super(process);
		addScope("install-asm");
	}
	
	/**
	 * Not mandatory, so this entry does not demand a value for "install-asm".
	 */
	@Override
	protected boolean isMandatory()
	throws PssInternalException
	{
		return false;
	}
	
	@Override
	protected CollectionEntryPriority getPriority()
	throws PssInternalException
	{
		// Runs at syntax priority, like the other boolean add-on checks.
		return CollectionEntryPriority.SYNTAX;
	}
	
	@Override
	protected void execute()
	throws PssInternalException
	{
		//only make sure the parameter is a boolean
		getParameters().validateBoolean("install-asm", true);
	}
}
