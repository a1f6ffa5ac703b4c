/*
 * On install only, asks the current edition whether the tier's instance technology may be
 * installed; other modes skip the check.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.edition.FactoryEdition;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;

/**
 * edition capabilities check on install.
 */
public class EntryTierCheckEdition extends CollectionEntryNoResponse {
	public EntryTierCheckEdition(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected void execute() throws PssInternalException {
		// Calling equals on the INSTALL constant means a null mode also skips rather than failing.
		if (!FactorySetupMode.INSTALL.equals(getSetupProcess().getMode()))
			return;

		SetupProcessTier process = (SetupProcessTier) getSetupProcess();
		// Any refusal from verifyInstallAllowed propagates unchanged.
		FactoryEdition.getEdition().verifyInstallAllowed(process.getInstanceTechnology());
	}
}
