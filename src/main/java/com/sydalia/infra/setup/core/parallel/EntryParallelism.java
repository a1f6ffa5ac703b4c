/*
 * Collection entry that runs once per request at PARALLELISM priority and gives no response. It
 * reports the current setup process to the parallel-session tracker with the COLLECTION action.
 */
package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryParallelism extends CollectionEntryNoResponse {
	public EntryParallelism(SetupProcess process) throws PssInternalException {
		super(process);
	}
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.PARALLELISM;
	}
	@Override
	protected boolean isAlwaysRunOncePerRequest() {
		return true;
	}
	@Override
	protected void execute() throws PssInternalException {
		// The request takes its session id from the GUI or from the parameters, and the notifier
		// decides whether it is handled locally or sent on.
		ParallelRequest information = new ParallelRequest(getSetupProcess().getGuiApi(), getParameters(), ParallelAction.COLLECTION);
		new ParallelNotifier().update(information);
	}
}
