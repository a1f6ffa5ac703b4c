/*
 * Runs the Siebel detection script on Oracle proxies only, after splitting the chosen "instance
 * (server)" database value back into separate instance and server parameters. The static splitter
 * is shared with the database-instance check, so both read the combined value the same way. On
 * other proxies invoke returns null and the entry is not mandatory.
 */
package com.sydalia.oracle.setup.components.entries.apptier.siebel;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.siebel.setup.components.entries.EntrySiebelGetSystemDetails;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import org.jdom.Element;

public class EntryOracleSiebelGetSystemDetails extends EntrySiebelGetSystemDetails {

	public EntryOracleSiebelGetSystemDetails(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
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
		return "or-siebel-detect";
	}

	/**
	 * No extra input lines are added to the detection script.
	 */
	@Override
	protected void setAdditionalInputLines(ScriptInput input) throws PssInternalException {
	}

	@Override
	protected void execute() throws PssInternalException {
		/* split the selected "instance (server)" value into its parameters */
		String databaseDetails = getParameters()
				.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME, true);
		// Must run before super.execute so the script sees the separate instance and server names
		// rather than the combined display text.
		setInstanceServerDetails((SetupProcessAppTierSiebel) getSetupProcess(), databaseDetails);

		super.execute();
	}

	@Override
	protected boolean supportNewScriptStdoutFormat() {
		return false;
	}

	// ********************************************************
	// ************** Static Functions *********************
	// ********************************************************

	public static void setInstanceServerDetails(SetupProcessAppTierSiebel process, String databaseDetails)
			throws PssInternalException {
		/* expected format: instance name (server name) */
		int indexOpen = databaseDetails.indexOf("(");
		// Uses the first "(" and the first ")": "ORCL (db01)" gives 5 and 10, so the instance is
		// "ORCL" after trim and the server is "db01". A ")" that comes before "(" makes substring
		// throw.
		int indexClose = databaseDetails.indexOf(")");

		// Unless both brackets are present, both parameters are left unchanged.
		if ((indexOpen == (-1)) || (indexClose == (-1))) {
			/* Database details is in wrong format */
			return;
		}

		String databaseInstanceName = databaseDetails.substring(0, indexOpen).trim();
		String databaseServerName = databaseDetails.substring(indexOpen + 1, indexClose).trim();

		process.getParameters().setParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME,
				databaseInstanceName);
		process.getParameters().setParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_SERVER_NAME,
				databaseServerName);
	}

}
