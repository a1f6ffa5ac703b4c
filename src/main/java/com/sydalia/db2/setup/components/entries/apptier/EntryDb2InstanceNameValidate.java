/*
 * Applies the framework's app tier instance name validation to DB2 unchanged; the subclass only
 * forwards the setup process to the base constructor.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryDb2InstanceNameValidate extends EntryInstanceNameValidate
{

	public EntryDb2InstanceNameValidate(SetupProcess p_setupProcess) throws PssInternalException
	{
		super(p_setupProcess);
	}
	
}
