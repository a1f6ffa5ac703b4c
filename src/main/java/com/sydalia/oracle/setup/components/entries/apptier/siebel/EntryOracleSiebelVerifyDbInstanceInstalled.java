/*
 * Checks on Oracle proxies that the Siebel database instance exists. The combined "instance
 * (server)" value is resolved into a server, loaded by proxy and name, and then into an Oracle
 * instance on that server. Splitting writes the parts into the process parameters, which are then
 * read back. Elsewhere invoke returns null and the entry is not mandatory.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.entries.EntrySiebelVerifyDbInstanceInstalled;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import org.jdom.Element;

public class EntryOracleSiebelVerifyDbInstanceInstalled extends EntrySiebelVerifyDbInstanceInstalled {

	public EntryOracleSiebelVerifyDbInstanceInstalled(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("detected-proxy-id");
		// Adds the server-name parameter, which getDatabaseInstance reads, to the entry's scope.
		addScope(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME);
	}

	@Override
	public Element invoke() throws PssInternalException {
		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());

		if (!proxyConfiguration.isOracleEnvironment()) {
			return null; // Only runs on Oracle environments
		}

		return super.invoke();
	}

	@Override
	protected boolean isMandatory() throws PssInternalException {
		if (!super.isMandatory()) {
			return false;
		}

		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
		return proxyConfiguration.isOracleEnvironment();
	}

	@Override
	public DbInstance getDatabaseInstance(String databaseInstanceName) throws PssInternalException {
		EntryOracleSiebelGetSystemDetails.setInstanceServerDetails((SetupProcessAppTierSiebel) getSetupProcess(),
				databaseInstanceName);

		// Values come back from the parameters, not the argument: if the argument lacks brackets,
		// the names stored earlier are used unchanged.
		String dbServerName = getParameters()
				.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME, true);
		String dbInstanceName = getParameters()
				.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);

		DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), dbServerName, false, true);

		// The instance is looked up by server, Oracle technology and plain instance name.
		DbInstance databaseInstance = DbInstance.loadByServerTechnologyAndName(dbServer,
				DbTechnology.loadByCode(new TechnologyCodeOracle(), true), dbInstanceName, false, true);

		return databaseInstance;
	}
}
