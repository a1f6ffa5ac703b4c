/*
 * Sets the oracle-tablespace-temp-file default to the oracle-i3-user value followed by _TMP.dbf;
 * for a user APP it is APP_TMP.dbf.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleTablespaceTempFile extends CollectionEntryDetectOneField {

	public EntryOracleTablespaceTempFile(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		// Only the user is in scope, since the file name default is built from it alone.
		addScope("oracle-i3-user");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespace-temp-file";
	}
	
	@Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		String tablespaceUser = getParameters().getParameterValue("oracle-i3-user", true);
		// The suffix adds 8 characters to whatever user name is read here.
		getDefaults().setDefaultValue("oracle-tablespace-temp-file", tablespaceUser + "_TMP.dbf");
	}
}
