/*
 * Offers oracle-tablespace-temp-name with a default of the oracle-i3-user value plus _TMP. The
 * choice list comes from EntryOracleTablespacesDetect under the /temporary-tablespaces/ path, so
 * it is kept apart from the permanent tablespace names.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleTablespaceTempName extends CollectionEntryDetectList {

	public EntryOracleTablespaceTempName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("oracle-i3-user");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespace-temp-name";
	}
	
	@Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		String tablespaceUser = getParameters().getParameterValue("oracle-i3-user", true);
		// For user APP the default is APP_TMP. The suffix adds 4 characters, so a user of 27 or
		// more characters exceeds the 30-character limit in the validate entry.
		getDefaults().setDefaultValue("oracle-tablespace-temp-name", tablespaceUser + "_TMP");
	}

	@Override
	protected List<String> getList() throws PssInternalException {
		LinkedList<String> tablespaceNames = new LinkedList<>();
		EntryOracleTablespacesDetect tablespacesDetect = getEntries().getFirstEntryByClass(EntryOracleTablespacesDetect.class);
		// Same detect entry as the tablespace name list, but the /temporary-tablespaces/ path
		// selects temporary tablespaces.
		tablespacesDetect.updateResults(tablespaceNames, "/temporary-tablespaces/");

		return tablespaceNames;
	}
}
