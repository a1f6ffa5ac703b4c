/*
 * Checks that the environment and the collector server named in the parameters belong to the
 * detected proxy. Each check runs only when its parameter is set; an unknown environment passes,
 * while a server absent from that proxy always fails, with the error number showing whether it
 * exists elsewhere.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * verify the environment and collector server belong to the detected node.
 */
public class EntryTierProxyValidate extends CollectionEntryNoResponse {
	public EntryTierProxyValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
	}

	@Override
	protected void execute() throws PssInternalException {
		Parameters parameters = getParameters();
		// Only the proxy id is required; the two names are optional and null when absent.
		Integer detectedProxyId = parameters.getParameterValueAsInteger("detected-proxy-id", /*verifyExists*/true);
		String environmentName = parameters.getParameterValue("environment-name", /*verifyExists*/false);
		String collectorServerName = parameters.getParameterValue("collector-server-machine-name", /*verifyExists*/false);
		// The environment is checked first, so when both are wrong its error is the one thrown.
		if (environmentName != null)
			validateByEnvironment(detectedProxyId, environmentName);
		if (collectorServerName != null)
			validateByServer(detectedProxyId, collectorServerName);
	}

	private void validateByServer(Integer detectedProxyId, String serverName) throws PssInternalException {
		DbProxy detectedProxy = DbProxy.loadById(detectedProxyId, /*verifyFound*/true);
		DbServer dbserver = DbServer.loadByProxyAndName(detectedProxy, serverName, /*init*/true, /*verifyFound*/false);
		if (dbserver != null)
			return; // all good.
		// The global lookup only picks the error: 17582 when the server exists under another
		// proxy, 17707 when it exists nowhere.
		dbserver = DbServer.loadByNameGlobal(serverName, /*init*/true, /*verifyFound*/false);
		int resource = 17582;
		if (dbserver == null)
			resource = 17707;
		InfraException exp = new InfraException(resource, "server not found");
		exp.setParameter("server-name", serverName);
		exp.setParameter("detected-node", detectedProxy.getAlias());
		throw exp;
	}

	private void validateByEnvironment(Integer detectedProxyId, String environmentName) throws PssInternalException {
		DbEnvironment environment = DbEnvironment.loadByName(environmentName, /*verifyFound*/false);
		if (environment == null)
			return;
		// Compared by id; detectedProxyId is non-null because it was required above.
		if (environment.getProxy().getId() == detectedProxyId.intValue())
			return;
		InfraException exp = new InfraException(17581, "environment is defined on a different node");
		exp.setParameter("environment-name", environmentName);
		// The detected proxy is reloaded only to put its alias in the message.
		exp.setParameter("detected-node", DbProxy.loadById(detectedProxyId.intValue(), true).getAlias());
		exp.setParameter("environment-node", environment.getProxy().getAlias());
		throw exp;
	}
}
