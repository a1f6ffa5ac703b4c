/*
 * Validates the Peoplesoft addon choice: install-psoft-extension must be a valid boolean, and when
 * it is true the named Oracle instance, if it can be found on the collector server, must allow a
 * Peoplesoft inter-point. It repeats the lookup used by EntryOraclePeoplesoft, but verifies the
 * rule rather than returning a flag.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOraclePeoplesoftValidate extends CollectionEntryNoResponse
{
	
	public EntryOraclePeoplesoftValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("collector-server-machine-name");
		addScope("install-psoft-extension");
	}
		
	@Override
    protected void execute() throws PssInternalException
	{
		// Checked as a boolean before it is read as one below.
		getParameters().validateBoolean("install-psoft-extension", true);
		if(getParameters().getParameterValueAsBoolean("install-psoft-extension", true) == false)
		{
			// Addon not chosen.
			return;
		}
		
		String instanceName = getParameters().getParameterValue("instance-name", true);
		String serverName = getParameters().getParameterValue("collector-server-machine-name", true);
		
		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);
		DbInstance inst = DbInstance.loadByServerTechnologyAndName(dbServer,
		                                                           RegisteredProductOracle.TECHNOLOGY_ORACLE,
		                                                           instanceName, false, false);
		// An instance that is not found yet is not treated as an error, matching the detector
		// entry.
		if(inst == null)
		{
			// Instance not yet selected.
			return;
		}
		
		// Uses the verify form, unlike the detector's isInterpointAllowed check.
		InterPointInstance.verifyInterpointAllowed(inst, RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT);
	}
}
