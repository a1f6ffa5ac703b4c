/*
 * Checks that the database instance chosen for Siebel is one Siebel may use, with no user
 * response. execute reads the database instance name parameter and asks the subclass to resolve it
 * into a DbInstance. It then hands that instance to InterPointInstance.verifyInterpointAllowed
 * with the Siebel technology.
 */
package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

public abstract class EntrySiebelVerifyDbInstanceInstalled extends CollectionEntryNoResponse
{
	/**
	 * Turns the name stored in the parameters into a DbInstance. The subclass decides how to look
	 * it up.
	 */
	public abstract DbInstance getDatabaseInstance(String instanceName) throws PssInternalException;

	public EntrySiebelVerifyDbInstanceInstalled(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		addScope(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME);
	}

	@Override
	protected void execute() throws PssInternalException
	{
		String dbInstanceName = getParameters().
			getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
		DbInstance databaseInstance = getDatabaseInstance(dbInstanceName);
		InterPointInstance.verifyInterpointAllowed(databaseInstance,
																							 RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL);
	}
}
