/*
 * Offers oracle-tablespace-name with a default equal to the oracle-i3-user value. The choice list
 * comes from EntryOracleTablespacesDetect under the /tablespaces/ path. The temporary-tablespace
 * entry works the same way with a different path.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleTablespaceName extends CollectionEntryDetectList {

	public EntryOracleTablespaceName(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("oracle-i3-user");
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "oracle-tablespace-name";
	}
	
	@Override
	protected boolean runIfScopeExists() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The user name itself is the default; for user APP the tablespace name defaults to APP.
		String tablespaceUser = getParameters().getParameterValue("oracle-i3-user", true);
		getDefaults().setDefaultValue("oracle-tablespace-name", tablespaceUser);
	}

	@Override
	protected List<String> getList() throws PssInternalException {
		LinkedList<String> tablespaceNames = new LinkedList<>();
		// The first EntryOracleTablespacesDetect registered in the entries is used as the source
		// of detected names.
		EntryOracleTablespacesDetect tablespacesDetect = getEntries().getFirstEntryByClass(EntryOracleTablespacesDetect.class);
		// The empty list is handed over with the /tablespaces/ path, and it is returned as that
		// call leaves it.
		tablespacesDetect.updateResults(tablespaceNames, "/tablespaces/");

		return tablespaceNames;
	}
}
