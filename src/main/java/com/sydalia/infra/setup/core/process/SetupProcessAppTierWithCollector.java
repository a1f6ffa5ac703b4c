/*
 * Base for app-tier technologies that need a collector server. It adds the collector-server
 * entries from the server process, plus checks on that server. On load it sets the collector
 * server from the stored instance and the detected proxy id from the instance found by server,
 * technology and name.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierServerVerify;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierSyntaxMandatoryCollectorServer;
import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.shared.exception.PssInternalException;

public abstract class SetupProcessAppTierWithCollector extends SetupProcessAppTier {

	/**
	 * Subclasses reuse this key: the local variant treats it as the instance server, and the
	 * remote variant overwrites it with the collector installation's server.
	 */
	public static final String PARAMETER_SERVER_COLLECTOR = "collector-server-machine-name";
	public static final String PARAMETER_ADDON_NETWORK = "install-network";
	public static final String PARAMETER_ADDON_ALERT_CUSTOMIZED = "install-alerts-customized";
	
	public String getCollectorServerName() throws PssInternalException {
		return getParameters().getParameterValue(PARAMETER_SERVER_COLLECTOR, true);
	}
	
	public DbServer getCollectorDbServer() throws PssInternalException {
		// Looked up within this process's proxy, in the same way as the instance server.
		return DbServer.loadByProxyAndName(this.getProxy(), this.getCollectorServerName(), true, true);
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries collectionEntries = super.getCollectionEntries();
		// Server entries are bound to the collector parameter, so they validate the collector
		// machine and not the instance machine.
		collectionEntries.addEntries(SetupProcessServer.getCollectionEntries(this, PARAMETER_SERVER_COLLECTOR, null));
		collectionEntries.addEntry(new EntryAppTierServerVerify(this));
		collectionEntries.addEntry(new EntryAppTierSyntaxMandatoryCollectorServer(this));
		return collectionEntries;
	}
	
	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean blockByServerVersion) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, blockByServerVersion);
		Integer instanceId = this.getParameters().getParameterValueAsInteger(SetupProcessAppTier.PARAMETER_INSTANCE_ID, false);
		
		// For an existing instance, the collector defaults to the machine that hosts the instance.
		if (instanceId != null) {
			DbInstance dbInstance = DbInstance.loadById(instanceId, true);
			this.getParameters().setParameter(PARAMETER_SERVER_COLLECTOR, dbInstance.getServer().getName());
		}
		
		// This lookup runs whether or not an id was given, so the instance server and name
		// parameters must already be set at this point.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(this.getInstanceDbServer(), this.getInstanceTechnology(), this.getInstanceName(), true, true);
		this.getParameters().setParameter("detected-proxy-id", dbInstance.getServer().getProxy().getId());
	}
}
