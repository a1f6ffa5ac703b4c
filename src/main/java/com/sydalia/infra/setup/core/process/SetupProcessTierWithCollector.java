/*
 * Base for tiers that report to a collector server kept in the shared parameter set under the
 * collector server name. It adds that server's collection entries and two collector checks to the
 * entries of the parent tier. After the parent loads its parameters, it finds the tier's instance
 * by server, technology and name and records that instance's proxy id.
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

public abstract class SetupProcessTierWithCollector extends SetupProcessTier {
	public static final String PARAMETER_SERVER_COLLECTOR = "collector-server-machine-name";
	public static final String PARAMETER_ADDON_NETWORK = "install-network";
	public static final String PARAMETER_ADDON_ALERT_CUSTOMIZED = "install-alerts-customized";

	public String getCollectorServerName() throws PssInternalException {
		// This reads the stored parameter and does not choose a server, so it only holds a name
		// after one was supplied or detected.
		return getParameters().getParameterValue(PARAMETER_SERVER_COLLECTOR, true);
	}

	public DbServer getCollectorDbServer() throws PssInternalException {
		// The server is looked up by this process's proxy together with the stored name.
		return DbServer.loadByProxyAndName(getProxy(), getCollectorServerName(), true, true);
	}

	@Override
	public CollectionEntries getCollectionEntries() throws PssInternalException {
		CollectionEntries collectionEntries = super.getCollectionEntries();
		// The collector server entries are keyed on the collector parameter, so they fill the
		// collector's fields rather than the instance server's.
		collectionEntries.addEntries(SetupProcessServer.getCollectionEntries(this, PARAMETER_SERVER_COLLECTOR, null));
		EntryAppTierServerVerify entryTierServerVerify = new EntryAppTierServerVerify(this);
		collectionEntries.addEntry(entryTierServerVerify);
		EntryAppTierSyntaxMandatoryCollectorServer entryTierSyntaxMandatoryCollectorServer = new EntryAppTierSyntaxMandatoryCollectorServer(this);
		collectionEntries.addEntry(entryTierSyntaxMandatoryCollectorServer);
		return collectionEntries;
	}

	@Override
	protected void loadSelfParameters(LoadPasswords loadPasswords, boolean intelligent) throws PssInternalException {
		super.loadSelfParameters(loadPasswords, intelligent);

		// This must come after super.loadSelfParameters, which fills in the instance server,
		// technology and name this lookup uses.
		DbInstance dbInstance = DbInstance.loadByServerTechnologyAndName(getInstanceDbServer(), getInstanceTechnology(), getInstanceName(), true, true);
		getParameters().setParameter("detected-proxy-id", dbInstance.getProxy().getId());
	}
}
