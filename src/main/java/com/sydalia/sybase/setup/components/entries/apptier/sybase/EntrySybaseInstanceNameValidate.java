/*
 * Validates the instance name: once the inherited checks pass, it rejects any name containing one
 * of several reserved characters and reports a fixed UI message.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntrySybaseInstanceNameValidate extends EntryInstanceNameValidate {

	public EntrySybaseInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	protected void execute() throws PssInternalException {
		// Parent validation runs first; if it throws, the character check below never runs.
		super.execute();
		String instanceName = getParameters().getParameterValue("instance-name",true);
		// A single forbidden character fails the whole name, e.g. "db/prod" fails on the slash
		// while "db_prod" passes every test.
		if (instanceName.indexOf("/")!=-1 
				|| instanceName.indexOf(":")!=-1 
				|| instanceName.indexOf("?")!=-1 
				|| instanceName.indexOf("ï¿½")!=-1 
				|| instanceName.indexOf("<")!=-1
				|| instanceName.indexOf(">")!=-1
				|| instanceName.indexOf("|")!=-1)
		{
			throw new InfraException(getUiValidationErrorMessage());
		}
	}

	protected UiMessage getUiValidationErrorMessage() {
		return new UiMessage(17669);
	}
}
