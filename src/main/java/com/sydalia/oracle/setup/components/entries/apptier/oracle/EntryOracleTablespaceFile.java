/*
 * Sets the oracle-tablespace-file default to the oracle-i3-user value followed by .dbf; for a user
 * APP the default is APP.dbf.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleTablespaceFile extends CollectionEntryDetectOneField {

	public EntryOracleTablespaceFile(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		// The user is the single scope parameter because the default is derived from it.
		addScope("oracle-i3-user");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespace-file";
	}
	
	@Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The user value is concatenated as read, so its case and characters carry over into the
		// file name.
		String tablespaceUser = getParameters().getParameterValue("oracle-i3-user", true);
		getDefaults().setDefaultValue("oracle-tablespace-file", tablespaceUser + ".dbf");
	}
}
