/*
 * Checks a recovered instance id before install. When recovery is on and an id is given, it
 * requires the permission, maps the proxy-side id to a main instance and accepts it if no mapping
 * exists or that instance is unmonitored and matches the new instance's server name, name and
 * technology. Otherwise it fails with error 17708 carrying the technology code, the main id and
 * the recovered id.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class EntryAppTierRecoveredInstanceIdValidate extends CollectionEntryNoResponse
{
	public EntryAppTierRecoveredInstanceIdValidate(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("instance-name");
		SetupProcessAppTier process = (SetupProcessAppTier)setupProcess;
		addScope(process.getInstanceServerNameParameterName());
		addScope("recovered-instance-id");
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}
	
	public static Integer getRecoveredInstanceId(SetupParameters setupParameters) throws PssInternalException
	{
		// A missing "recovered-instance-id-enabled" counts as true, so an id given without the
		// flag is still checked; only an explicit false returns null and skips validation.
		if (!setupParameters.getParameterValueAsBooleanWithDefault("recovered-instance-id-enabled", true))
		{
			return null;
		}
		
		return setupParameters.getParameterValueAsInteger("recovered-instance-id", false);	
	}

	
	@Override
	protected void execute() throws PssInternalException
	{
		Integer proxyInstanceId = getRecoveredInstanceId(getParameters());
		if (proxyInstanceId == null)
		{
			return;
		}
		
		// Called in throwing mode; the return value is ignored because the permission check itself
		// is relied on to stop a user without the permission.
		EntryAppTierRecoveredInstanceEnabled.hasPermissions(getParameters(), true);
		
		DbProxy dbProxy = getSetupProcess().getProxy();
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy, proxyInstanceId, DbInstance.class.getSimpleName(), false);
		// With no mapping for this proxy-side id there is no existing main instance to clash with,
		// so the id is accepted.
		if (dbProxyTranslatedId == null)
		{
			return;
		}
		
		DbInstance dbInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);

		// An unmonitored instance with the same server, name and technology is treated as the same
		// instance being installed again, so its id may be reused.
		if (isAutoRecoverForUnmonitored(dbInstance))
		{
			return;
		}
		
		InfraException t = new InfraException(17708, "delete the instance before using recovered id");
		t.setParameter("technology-code", dbInstance.getTechnology().getCode());
		t.setParameter("instance-id", dbInstance.getId());
		t.setParameter("recovered-instance-id", proxyInstanceId.intValue());
		throw t;
	}

	/**
	 * Uses equals, so matching is exact and case-sensitive. Example: an unmonitored "db1" on
	 * server "srvA" matches only a new "db1" on "srvA" of the same technology; "DB1" fails.
	 */
	private boolean isAutoRecoverForUnmonitored(DbInstance dbInstance) throws PssInternalException
	{
		if (dbInstance.getMonitored())
		{
			return false;
		}

		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
		
		if (!dbInstance.getServer().getName().equals(process.getInstanceServerName()))
		{
			return false;
		}
		
		if (!dbInstance.getName().equals(process.getInstanceName()))
		{
			return false;
		}
		
		if (!dbInstance.getTechnology().getTechnologyCode().equals(process.getInstanceTechnology()))
		{
			return false;
		}
		
		return true;
	}
}
