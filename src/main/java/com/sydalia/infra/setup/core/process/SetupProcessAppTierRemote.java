/*
 * Base for app-tier technologies monitored from a collector on a different machine. The instance
 * server is kept in its own parameter and the collector server in the inherited one. On load, the
 * instance's installations of the subclass's collector type decide the collector server and its
 * parameters. Static helpers join and split instance names written as "SERVER\SUFFIX".
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierInstanceServerNameLowerCase;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public abstract class SetupProcessAppTierRemote extends SetupProcessAppTierWithCollector {

	/**
	 * Holds the machine that hosts the instance, as distinct from the collector machine.
	 */
	public static final String PARAMETER_SERVER_INSTANCE = "instance-server-machine-name";

	/**
	 * Selects which of the instance's installations mark its collector in `loadSelfParameters`.
	 */
	public abstract ComponentInstallationType getCollectorType() throws PssInternalException;


	@Override
	public String getInstanceServerNameParameterName() throws PssInternalException {
		return SetupProcessAppTierRemote.PARAMETER_SERVER_INSTANCE;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		// Nothing more to load for a new instance that has no id yet.
		Integer instanceId = getParameters().getParameterValueAsInteger(SetupProcessAppTier.PARAMETER_INSTANCE_ID, false);
		
		if (instanceId == null) {
			return;
		}
		
		DbInstance dbInstance = DbInstance.loadById(instanceId, true);
		// Replaces the collector server that the parent set with the instance's own server here.
		// The loop below then replaces it with the collector's server.
		getParameters().setParameter(PARAMETER_SERVER_INSTANCE, dbInstance.getServer().getName());
		ComponentInstallationType type = getCollectorType();
		
		// Each matching installation overwrites the collector parameter, so if several match, the
		// last one's server wins. If none match, the collector parameter keeps the instance server
		// set by the parent.
		for(DbInstanceInstallation instanceInstallation : dbInstance.getInstanceInstallations(true).filterByComponentType(type)) {
			DbInstallation installation = instanceInstallation.getInstallation();
			getParameters().setParameter(PARAMETER_SERVER_COLLECTOR, installation.getServer().getName());
			SetupProcessServer.loadServerParameters(installation.getServer(), getParameters(), blockByServerVersion);
		}
	}
	
	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryAppTierInstanceServerNameLowerCase(this));
		return entries;
	}
	
	
	// STATIC
    public static void setInstanceName(SetupParameters parameters, Defaults defaults, String parameterNameInstanceNameSuffix) throws PssInternalException {
		// Joins the instance server and the suffix with a backslash and passes the result through
		// `EnhancedString.upper`. For example, server "db01" with suffix "main" is joined as
		// "db01\main". The parameter is also recorded as the default when `defaults` is given.
		String instanceNameSuffix = parameters.getParameterValue(parameterNameInstanceNameSuffix, true);
		String instanceServerName = parameters.getParameterValue(PARAMETER_SERVER_INSTANCE, true);
		String instanceName = instanceServerName + "\\" + instanceNameSuffix;
		Parameter parameter = new Parameter(PARAMETER_INSTANCE_NAME, EnhancedString.upper(instanceName));
		parameters.setParameter(parameter);
		
		if (defaults != null) {
			defaults.setDefaultValue(parameter);
		}
	}

    public static void loadInstanceNameSuffix(SetupParameters parameters, String parameterNameInstanceNameSuffix) throws PssInternalException {
		// When no instance name is set, the stored name of the instance with the mandatory id is
		// used.
		String instanceName = parameters.getParameterValue(PARAMETER_INSTANCE_NAME, false);
		
		if (instanceName == null) {
			Integer instanceId = parameters.getParameterValueAsInteger(PARAMETER_INSTANCE_ID, true);
			instanceName = DbInstance.loadById(instanceId, true).getName();
		}
		
		// Takes the text after the first backslash as the suffix. For example, "DB01\MAIN" gives
		// "MAIN", and a name with no backslash is used whole.
		int index = instanceName.indexOf("\\");
		
		if (index == -1) {
			parameters.setParameter(parameterNameInstanceNameSuffix, instanceName);
			return;
		}
		
		String instanceNameSuffix = instanceName.substring(index + 1, instanceName.length());
		parameters.setParameter(parameterNameInstanceNameSuffix, instanceNameSuffix);
	}

}
