/*
 * Runs with no user prompt once server and instance names are set: it loads both by name and has
 * InterPointInstance verify that the chosen Oracle instance allows an OA interpoint. The table
 * entry only hides disallowed instances, while this check applies to the parameter value however
 * it was supplied.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oa;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collection Entry: validate interpoint allowed.
 */
public class EntryOaOracleInstanceValidate extends CollectionEntryNoResponse
{
	/**
	 * Constructor.
	 * @param process	Setup Process.
	 * @throws PssInternalException
	 */
	public EntryOaOracleInstanceValidate(
			SetupProcess process)
	throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("collector-server-machine-name");
		addScope("oracle-instance-name");
	}
	
	@Override
	protected void execute()
	throws PssInternalException
	{
		String server   = getParameters().getParameterValue("collector-server-machine-name", true);
		String instance = getParameters().getParameterValue("oracle-instance-name", true);
		
		// The last argument is true on both lookups here, whereas the instance entry's
		// handleDefaults passes false and then checks for null itself.
		DbServer dbServer     = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), server, false, true);
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(dbServer, RegisteredProductOracle.TECHNOLOGY_ORACLE, instance, false, true);
		InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductOracle.TECHNOLOGY_OA);
	}
}
