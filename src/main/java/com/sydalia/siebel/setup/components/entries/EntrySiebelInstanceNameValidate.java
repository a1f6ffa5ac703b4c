/*
 * Reuses the generic instance-name validation unchanged for the Siebel setup. It only passes the
 * setup process to its base class.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySiebelInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntrySiebelInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}
}
