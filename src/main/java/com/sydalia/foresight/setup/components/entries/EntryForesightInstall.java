/*
 * A collection entry that asks nothing and only sets "install-foresight" to true by default, so
 * Foresight starts out selected for installation.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryForesightInstall extends CollectionEntryNoResponse {

	public EntryForesightInstall(SetupProcess process) throws PssInternalException {
		super(process);
	}

	@Override
	protected void execute() throws PssInternalException {
		getDefaults().setDefaultValue("install-foresight", true);
	}
}
