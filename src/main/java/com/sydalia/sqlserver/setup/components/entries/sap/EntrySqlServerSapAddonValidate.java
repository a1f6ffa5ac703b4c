/*
 * Rejects a request to install SAP InterPoint on an existing instance that does not allow it. It
 * checks that install-sap-inter-point is a boolean and stops when the answer is false. Otherwise
 * it loads the instance by proxy and name and leaves the refusal to
 * InterPointInstance.verifyInterpointAllowed; an instance not yet registered passes.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

/**
 * Validates that InterPoint may be installed for the instance.<br>
 */
public class EntrySqlServerSapAddonValidate extends CollectionEntryNoResponse
{

	public EntrySqlServerSapAddonValidate(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope("install-sap-inter-point");
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// Validation runs before the boolean read so a malformed answer fails here first.
		getParameters().validateBoolean("install-sap-inter-point", true);

		boolean doInterpoint = getParameters().getParameterValueAsBoolean("install-sap-inter-point", true);

		if (!doInterpoint)
			return;

		String instance = getParameters().getParameterValue("instance-name", true);
		DbProxy dbProxy =  getSetupProcess().getProxy();

		DbInstance dbInstance = DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, instance, false, false);

		// Nothing to verify for an instance not registered under this proxy.
		if (dbInstance == null)
			return;

		InterPointInstance.verifyInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
