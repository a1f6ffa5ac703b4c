/*
 * Validates the OS app-tier instance name fully through the inherited EntryInstanceNameValidate
 * logic; the only addition is a constructor that passes the setup process up.
 */
package com.sydalia.insight.setup.components.entries.apptier.os;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOsApptierInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryOsApptierInstanceNameValidate(SetupProcess process) throws PssInternalException
	{
		super(process);
	}
}
