/*
 * Applies the shared instance-name validation from EntryInstanceNameValidate to the VMware setup;
 * it adds no behaviour of its own.
 */
package com.sydalia.insight.setup.components.entries.apptier.vc;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryVmwareInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryVmwareInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
	
}
