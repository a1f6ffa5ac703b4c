/*
 * Syntax check for the SAP inter-point details, run only when install-sap-inter-point is true.
 * System name, default application server, user and encrypted password must be non-empty, and
 * client id and system number must be integers. All seven SAP parameters are in its scope.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSapSyntax extends CollectionEntryNoResponse
{
	public EntryOracleSapSyntax(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("install-sap-inter-point");
		addScope("oracle-sap-default-application-server");
		addScope("oracle-sap-user");
		addScope("oracle-sap-encrypted-password");
		addScope("oracle-sap-system-name");
		addScope("oracle-sap-system-number");
		addScope("oracle-sap-client-id");
	}
	
	@Override
    public boolean isMandatory() throws PssInternalException
    {
		// Mandatory only if the base entry is mandatory and the SAP addon is chosen.
		if(!super.isMandatory())
		{
			return false;
		}
		
		if(getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
		{
			return true;
		}
		return false;
    }
	
	@Override
	protected void execute() throws PssInternalException 
	{
		SetupParameters parameters = getParameters();
		
		// With the addon off, none of the SAP fields is checked, so empty values are accepted.
		if(parameters.getParameterValueAsBoolean("install-sap-inter-point", true) == false)
		{
			// Addon syntax is not relevant.
			return;
		}

		// Addon chosen, check details
		parameters.validateNotEmpty("oracle-sap-system-name");
		parameters.validateNotEmpty("oracle-sap-default-application-server");
		parameters.validateNotEmpty("oracle-sap-user");
		parameters.validateNotEmpty("oracle-sap-encrypted-password");
		
		// Client id and system number are validated as integers after the text fields.
		parameters.validateInteger("oracle-sap-client-id", true);
		parameters.validateInteger("oracle-sap-system-number", true);
	}
	
    @Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
    {
		// Runs at SYNTAX priority, not at the VALUES_BYPASS priority of the fix entries.
		return CollectionEntryPriority.SYNTAX;
    }
}
