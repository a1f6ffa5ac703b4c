package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.I3DbQuery;

/**
 * Lists the proxy's deleted instances of this technology as choices for "recovered-instance-id".
 * May preselect one whose name, server and technology match the new instance.
 */
public class EntryAppTierRecoveredInstanceId extends CollectionEntryDetectTable
{
	public EntryAppTierRecoveredInstanceId(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
		
		addScope("detected-proxy-id");
		addScope("instance-name");
		SetupProcessAppTier process = (SetupProcessAppTier)setupProcess;
		// The server parameter name is read from the process rather than fixed.
		addScope(process.getInstanceServerNameParameterName());
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "recovered-instance-id";
	}
	
	@Override
	protected void buildTable() throws PssInternalException
	{
		// Column names are set before the permission check, so a user without permission still
		// gets a named, empty table.
		setNames(getRequiredField(), getRequiredField() + "-display");
		
		if (!EntryAppTierRecoveredInstanceEnabled.hasPermissions(getParameters(), false))
		{
			return;
		}
		
		I3DbQuery query = getInstances();
		while (query.skipToNextRow())
		{
			String instanceId = query.getCurrentRowColumnValue("INSTANCE_ID");
			String instanceName = query.getCurrentRowColumnValue("INSTANCE_NAME");
			String instanceServerName = query.getCurrentRowColumnValue("SERVER_NAME");
			
			// Display text is "name (server)", e.g. "orders (host1)".
			addRow(instanceId, instanceName + " (" + instanceServerName + ")");	
		}
	
	}

	private I3DbQuery getInstances() throws PssInternalException
	{
		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();
		return DbInstances.getDeletedInstances(process.getProxy(), process.getInstanceTechnology());
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException
	{
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) 
		{
			return false;
		}
		
		if (!EntryAppTierRecoveredInstanceEnabled.hasPermissions(getParameters(), false))
		{
			return false;
		}
		
		// Runs the deleted-instances query again, apart from buildTable. Enabled only if it
		// returns a row.
		return getInstances().skipToNextRow();
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		// if an instance with the same name is found (including deleted instances), force its id as the default
		if (!getSetupProcess().getMode().equals(FactorySetupMode.INSTALL)) 
		{
			return;
		}
		
		if (!EntryAppTierRecoveredInstanceEnabled.hasPermissions(getParameters(), false))
		{
			return;
		}
		
		// don't use the default if user already did something!
		if (getParameters().getParameter("recovered-instance-id", false) != null)
		{
			return;
		}
		
		SetupProcessAppTier process = (SetupProcessAppTier)getSetupProcess();

		Integer recoveredId = getAutoRecoveredId(process.getProxy(), process.getInstanceName(), process.getInstanceServerName(), process.getInstanceTechnology());
		if (recoveredId != null)
		{
			// set field & enable flag (in a way which will overwrite cartridge defaults!!!)
			setParameterAndForceDefaults("recovered-instance-id", recoveredId);
			
			// The flag is turned on too, since getRecoveredInstanceId ignores the id while the
			// flag is false.
			getDefaults().setDefaultValue("recovered-instance-id-enabled", true);
		}
	}

	/**
	 * The proxy-side id of an old (possibly deleted) instance with this name, server and
	 * technology, or null when auto recovery is off or there is none.
	 */
	public static Integer getAutoRecoveredId(DbProxy dbProxy, String instanceName, String instanceServer, TechnologyCode technologyCode) throws PssInternalException
	{
		if (!SetupRegistrySettings.getInstance().getSettingBoolean("auto-recover-instance-id"))
		{
			return null;
		}
		
		// The lookup includes deleted instances. Null means no instance with this name, server and
		// technology was found.
		Integer mainId = DbInstance.getIncludingDeleted(instanceName, instanceServer, technologyCode);
		if (mainId == null)
		{
			return null;
		}
		
		// we found an old instance!
		// Maps the main id to this proxy's id, because "recovered-instance-id" holds the
		// proxy-side id. With no mapping, there is no recovered id.
		DbProxyTranslatedId translatedId = DbProxyTranslatedId.loadByProxyAndMainIdIncludingDeleted(dbProxy, mainId, DbInstance.class.getSimpleName(), false);
		if (translatedId == null)
		{
			return null;
		}
		
		return translatedId.getIdProxy();
	}
}
