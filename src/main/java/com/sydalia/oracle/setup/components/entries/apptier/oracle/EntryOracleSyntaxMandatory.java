/*
 * Applies a syntax-priority check to the Oracle connection parameters. Home, both user names and
 * both encrypted passwords must be non-empty, and the port must be an integer. The version name is
 * looked up through FactoryOracleVersion. connect-as must be one of the values from
 * EntryOracleConnectAs.getAvailableList.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.types.version.FactoryOracleVersion;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleSyntaxMandatory extends CollectionEntryNoResponse {

	public EntryOracleSyntaxMandatory(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("setup-mode");
		addScope("oracle-home");
		addScope("oracle-version");
		addScope("oracle-port");
		addScope("oracle-i3-user");
		addScope("oracle-i3-encrypted-password");
		addScope("oracle-dba-user");
		addScope("oracle-dba-encrypted-password");
		addScope("oracle-connect-as");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		// SYNTAX priority groups this entry with the other format checks.
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		getParameters().validateNotEmpty("oracle-home");
		
		FactoryOracleVersion factory = new FactoryOracleVersion();
		// The version is resolved by name together with the setup process, and the returned object
		// is not kept.
		factory.getByName(getParameters().getParameterValue("oracle-version", true), getSetupProcess());
		
		getParameters().validateInteger("oracle-port", true);

		getParameters().validateNotEmpty("oracle-i3-user");
		getParameters().validateNotEmpty("oracle-i3-encrypted-password");
		getParameters().validateNotEmpty("oracle-dba-user");
		getParameters().validateNotEmpty("oracle-dba-encrypted-password");

		// The allowed values come from the connect-as entry itself, so the accepted list changes
		// when that entry's list changes.
		getParameters().validateCollection("oracle-connect-as", true, EntryOracleConnectAs.getAvailableList(), true);
	}
}
