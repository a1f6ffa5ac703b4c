/*
 * Validates the SAP inter-point choice: install-sap-inter-point must be a valid boolean, and when
 * it is true the Oracle instance on the collector server, if it can already be found, must allow a
 * SAP inter-point. The instance is resolved the same way as in EntryOracleSapAddon, but the rule
 * is checked with verifyInterpointAllowed.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSapAddonValidate extends CollectionEntryNoResponse
{
	public EntryOracleSapAddonValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("instance-name");
		// The addon flag is in scope as well, since the check depends on it.
		addScope("install-sap-inter-point");
	}
	
	@Override
    protected void execute() throws PssInternalException
	{
		// Validated before it is read as a boolean on the next line.
		getParameters().validateBoolean("install-sap-inter-point", true);
		if(getParameters().getParameterValueAsBoolean("install-sap-inter-point", true) == false)
		{
			// Addon not chosen, so don't care
			return;
		}
		
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		String instName = getParameters().getParameterValue("instance-name", true);

		EntityInstance entityInstance = new EntityInstance(this.getSetupProcess().getProxy(),
                                                           instName,
                                                           RegisteredProductOracle.TECHNOLOGY_ORACLE,
                                                           serverName);
		
		// Resolved from the proxy, the instance name, the Oracle technology and the server name.
		DbInstance dbInstance = entityInstance.getDbInstance(false, false);

		if(dbInstance == null)
		{
			// Instance not yet selected. Not an error in this case.
			return;
		}
		
		// Reached only when the addon is chosen and the instance exists.
		InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
