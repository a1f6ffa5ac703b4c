/*
 * Gives the MQ app-tier flow its own instance-name validation entry type, reusing the inherited
 * validation unchanged and only forwarding the parent process.
 */
package com.sydalia.insight.setup.components.entries.apptier.mq;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryMqApptierInstanceNameValidate extends EntryInstanceNameValidate
{

	public EntryMqApptierInstanceNameValidate(SetupProcess parentProcess) throws PssInternalException
	{
		super(parentProcess);
	}

}
