/*
 * Proposes the PW server's machine name as the default Foresight server name. The entry asks no
 * question and is marked not mandatory.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryForesightServer extends CollectionEntryNoResponse {

	public EntryForesightServer(SetupProcess process) throws PssInternalException {
		super(process);
		addScope("pw-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException {
		// For example, a PW server value of "app01" becomes the proposed value of
		// "foresight-server-machine-name".
		String pwServer = getParameters().getParameterValue("pw-server-machine-name", true);
		getDefaults().setDefaultValue("foresight-server-machine-name", pwServer);
	}
	@Override
	protected boolean isMandatory() throws PssInternalException {
		return false;
	}
}
