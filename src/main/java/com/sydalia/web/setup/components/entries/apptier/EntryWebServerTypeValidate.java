/*
 * Checks that web-type is one of the names offered by EntryWebServerType for the current
 * is-cluster value.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebServerTypeValidate extends CollectionEntryNoResponse {

	public EntryWebServerTypeValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
		addScope("is-cluster");
	}
	
	@Override
	protected void execute() throws PssInternalException {
	
		// Uses the list of the first EntryWebServerType registered in the process, so a type
		// without cluster support fails here when is-cluster is true.
		EntryWebServerType entries = getEntries().getFirstEntryByClass(EntryWebServerType.class);
		getParameters().validateCollection("web-type", true, entries.getList(), true);
	}
}
