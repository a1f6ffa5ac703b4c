/*
 * Adds Oracle-specific limits to the shared instance-name validation: the name may be at most 63
 * characters and must not contain a dash, dot or backslash, otherwise the entry's own UI message
 * is thrown.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryOracleInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryOracleInstanceNameValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	@Override
	protected void execute() throws PssInternalException
	{		
		// The base validation runs first, so its failures surface before these checks.
		super.execute();
		
		// Do our own validations
		final int maxLength = 63;
		// The markers are -1 because indexOf returns -1 when the character is absent.
		final int dashMarker = -1;
		final int dotMarker = -1;
		final int bslashMarker = -1;
		
		String instName = getParameters().getParameterValue("instance-name", true);
		// Example: "PROD-1" or a 64-character name throws, while "PROD1" passes.
		if(instName.length() > maxLength || 
				instName.indexOf('-') != dashMarker ||
				instName.indexOf('.') != dotMarker ||
				instName.indexOf('\\') != bslashMarker )
		{
			 throw new InfraException(getUiValidationErrorMessage());
		}
    }
	
	@Override
	protected UiMessage getUiValidationErrorMessage()
	{
		return new UiMessage(17670);
	}
}
