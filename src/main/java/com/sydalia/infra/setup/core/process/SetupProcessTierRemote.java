/*
 * Fills the parameter set for a tier whose database instance and collector may sit on different
 * servers. When an instance-id is present, loading records the instance's server name, then picks
 * the collector server, either the one already named or the server of an installed collector of
 * the type the subclass returns, and loads that server's parameters. Two static helpers turn the
 * instance name into the SERVER\SUFFIX form and back.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.entries.apptier.EntryTierInstanceServerNameLowerCase;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Iterator;

public abstract class SetupProcessTierRemote extends SetupProcessTierWithCollector {
	public static final String PARAMETER_SERVER_INSTANCE = "instance-server-machine-name";

	public abstract ComponentInstallationType getCollectorType() throws PssInternalException;

	@Override
	public String getInstanceServerNameParameterName() throws PssInternalException {
		return PARAMETER_SERVER_INSTANCE;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean intelligent) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, intelligent);
		// Without an instance-id there is nothing to look up, so neither the instance server nor
		// the collector server parameters are set here.
		Integer instanceId = getParameters().getParameterValueAsInteger("instance-id", false);
		if (instanceId == null) {
			return;
		}
		DbInstance dbInstance = DbInstance.loadById(instanceId, true);
		// This has to be set before the collector lookup and before setInstanceName, which reads
		// this parameter.
		getParameters().setParameter(PARAMETER_SERVER_INSTANCE, dbInstance.getServer().getName());

		loadCollectorServerParameters(dbInstance, intelligent, loadPasswords);
	}

	private void loadCollectorServerParameters(DbInstance dbInstance, boolean intelligent, LoadPasswords loadPasswords) throws PssInternalException {
		ComponentInstallationType componentInstallationType = getCollectorType();
		DbServer dbServer = null;
		// A collector server name that was already supplied wins; only when it is absent is one
		// chosen from the instance's installations.
		String serverName = getParameters().getParameterValue(PARAMETER_SERVER_COLLECTOR, false);
		if (serverName == null) {
			// take the server of the first installed collector, if any
			Iterator iterator = dbInstance.getInstanceInstallations(true).filterByComponentType(componentInstallationType).iterator();
			if (iterator.hasNext()) {
				DbInstanceInstallation collector = (DbInstanceInstallation) iterator.next();
				dbServer = collector.getInstallation().getServer();
				getParameters().setParameter(PARAMETER_SERVER_COLLECTOR, dbServer.getName());
			}
		} else {
			dbServer = DbServer.loadByProxyAndName(getProxy(), serverName, true, true);
		}
		// This is reached when no name was supplied and no collector of this type is installed on
		// the instance.
		if (dbServer == null) {
			String errorString = "unable to detect " + PARAMETER_SERVER_COLLECTOR;
			throw new InfraException(null, errorString);
		}
		// The server parameters are those of the collector server, not of the instance server.
		SetupProcessServer.loadServerParameters(dbServer, getParameters(), intelligent);
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries entries = super.getCollectionEntries();
		entries.addEntry(new EntryTierInstanceServerNameLowerCase(this));
		return entries;
	}

	/**
	 * Joins the instance server name and the suffix with a backslash and upper-cases the result,
	 * e.g. "db01" and "prod" give "DB01\PROD". The same parameter is also stored as a default when
	 * defaults are given.
	 */
	public static void setInstanceName(Parameters parameters, Defaults defaults, String parameterNameInstanceNameSuffix) throws PssInternalException {
		String instanceNameSuffix = parameters.getParameterValue(parameterNameInstanceNameSuffix, true);
		String serverName = parameters.getParameterValue(PARAMETER_SERVER_INSTANCE, true);
		String instanceName = serverName + "\\" + instanceNameSuffix;
		Parameter parameter = new Parameter("instance-name", EnhancedString.upper(instanceName));
		parameters.setParameter(parameter);
		if (defaults != null)
			defaults.setDefaultValue(parameter);
	}

	/**
	 * Reverses setInstanceName. If instance-name is not set, the stored instance name is loaded
	 * through instance-id.
	 */
	public static void loadInstanceNameSuffix(Parameters parameters, String parameterNameInstanceNameSuffix) throws PssInternalException {
		String instanceName = parameters.getParameterValue("instance-name", false);
		if (instanceName == null) {
			Integer instanceId = parameters.getParameterValueAsInteger("instance-id", true);
			DbInstance dbInstance = DbInstance.loadById(instanceId, true);
			instanceName = dbInstance.getName();
		}

		// The split is at the first backslash: "DB01\PROD" gives "PROD". A name without a
		// backslash, such as "PROD", is stored whole as the suffix.
		int index = instanceName.indexOf("\\");
		if (index == -1) {
			parameters.setParameter(parameterNameInstanceNameSuffix, instanceName);
			return;
		}

		String instanceNameSuffix = instanceName.substring(index + 1, instanceName.length());
		parameters.setParameter(parameterNameInstanceNameSuffix, instanceNameSuffix);
	}
}
