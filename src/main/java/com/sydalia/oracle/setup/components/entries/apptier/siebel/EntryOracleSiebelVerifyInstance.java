/*
 * Verifies the Siebel instance on Oracle proxies by running the verify script and handing it the
 * instance-name parameter as the enterprise name. It adds instance-name and the detected proxy to
 * its scope. Elsewhere invoke returns null and the entry is not mandatory.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.entries.EntrySiebelVerifyInstance;

import org.jdom.Element;

public class EntryOracleSiebelVerifyInstance extends EntrySiebelVerifyInstance {

	public EntryOracleSiebelVerifyInstance(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);

		addScope("instance-name");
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
		if (!super.isMandatory()) {
			return false;
		}

		ProxyConfiguration proxyConfiguration = new ProxyConfiguration(getSetupProcess().getProxy());
		return proxyConfiguration.isOracleEnvironment();
	}

	@Override
	protected String getServiceIdForScript() {
		return "or-siebel-verify";
	}

	@Override
	protected void setAdditionalInputLines(ScriptInput input) throws PssInternalException {
		// The script reads this value under the enterprise-name key, taken from the instance-name
		// parameter.
		input.addLine("enterprise-name", getParameters().getParameterValue("instance-name", true));
	}

	/**
	 * Returning false keeps the script output on the format the base class uses when the new
	 * stdout format is off.
	 */
	@Override
	protected boolean supportNewScriptStdoutFormat() {
		return false;
	}

}
