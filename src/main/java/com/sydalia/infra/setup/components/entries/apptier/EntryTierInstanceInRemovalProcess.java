/*
 * In edit mode, confirms the tier process's database instance still exists, with EntityInstance
 * also checking its removal-process state. Its setDone override ignores calls flagged as
 * mode-enabled, so those calls never mark it done.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTierInstanceInRemovalProcess extends CollectionEntryNoResponse {
	public EntryTierInstanceInRemovalProcess(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		SetupProcessTier tier = (SetupProcessTier) setupProcess;
		addScope("detected-proxy-id");
		addScope("instance-name");
		addScope(tier.getInstanceServerNameParameterName());
	}

	@Override
	protected boolean runInMode(SetupMode mode) throws PssInternalException {
		// Only SetupModeEdit and its subclasses pass; a null mode gives false.
		if (mode instanceof SetupModeEdit)
			return true;
		
		return false;
	}
	
	@Override
	public void setDone(boolean done, boolean isModeEnabledCall) {
		// Skipping super leaves the done state unchanged for mode-enabled calls; other calls pass
		// through.
		if (isModeEnabledCall)
			return; // always run.
		super.setDone(done, isModeEnabledCall);
	}

	@Override
	protected void execute() throws PssInternalException {
		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		// getDbInstance must be non-null in edit mode, or this throws NullPointerException.
		EntityInstance.verifyInstanceExists(process.getDbInstance().getId(), /*checkInRemoveProcess*/true, /*verifyIdConsistent*/false);
	}

	@Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.DEPENDENCIES;
    }
}
