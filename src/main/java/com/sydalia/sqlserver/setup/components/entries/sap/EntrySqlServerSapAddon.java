/*
 * Decides whether the SAP InterPoint add-on question is offered for a SQL Server instance, and
 * defaults the answer to false. The entry is enabled only when the inherited checks pass and the
 * instance allows SAP InterPoint. The instance is looked up by the process's proxy and the
 * instance-name parameter. An instance not yet registered counts as allowed.
 */
package com.sydalia.sqlserver.setup.components.entries.sap;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectAddon;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.instance.InterPointInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class EntrySqlServerSapAddon extends CollectionEntryDetectAddon
{

	public EntrySqlServerSapAddon(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("detected-proxy-id");
		addScope("instance-name");
	}

	@Override
	protected String getAddonParameter()
	{
		// Parameter that holds the yes/no answer; EntrySqlServerSapAddonValidate,
		// EntrySqlServerSapSyntax and EntrySqlServerVerifySap all read this same name.
		return "install-sap-inter-point";
	}

	@Override
	protected ComponentInstallationType getAddonType()
	{
		return RegisteredProductSqlServer.TYPE_SAP;
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// The add-on is not requested unless the answer is changed to true.
		getDefaults().setDefaultValue(getRequiredField(), false);
	}

	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		if (!super.isEnabled())
			return false;

		if (!isAllowedInterpoint())
			return false;

		return true;
	}

	private boolean isAllowedInterpoint() throws PssInternalException
	{
		String instance = getParameters().getParameterValue("instance-name", true);
		DbProxy dbProxy =  getSetupProcess().getProxy();

		// Returns null when the proxy has no SQL instance of that name, for example on a fresh
		// install, and the question then stays enabled.
		DbInstance dbInstance = DbInstance.loadByProxyAndNameUnique(dbProxy, RegisteredProductSqlServer.TECHNOLOGY_SQL, instance, false, false);

		if (dbInstance == null)
			return true;

		return InterPointInstance.isInterpointAllowed(dbInstance, RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT);
	}
}
