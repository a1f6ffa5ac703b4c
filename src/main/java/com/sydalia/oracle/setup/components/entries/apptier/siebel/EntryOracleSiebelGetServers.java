/*
 * Lists servers for the Oracle Siebel product type, but only when the session's proxy is an Oracle
 * environment; elsewhere invoke returns null and the entry is not mandatory.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;

import org.jdom.Element;

public class EntryOracleSiebelGetServers extends EntryGetServers {

	public EntryOracleSiebelGetServers(SetupProcess setupProcess) throws PssInternalException {
		// Passes the Oracle Siebel product type to the base server listing.
		super(setupProcess, RegisteredProductOracle.TYPE_SIEBEL);

		addScope("detected-proxy-id");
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
		// Both the base requirement and an Oracle proxy must hold.
		if (!super.isMandatory()) {
			return false;
		}

		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
		return proxyConfiguration.isOracleEnvironment();
	}

}
