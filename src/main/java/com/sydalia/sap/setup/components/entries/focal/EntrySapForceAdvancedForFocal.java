package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.CollectionEntryForceAdvancedForFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Sends the user to the advanced screen when no server can be proposed for the SAP focal.
 */
public class EntrySapForceAdvancedForFocal extends CollectionEntryForceAdvancedForFocal {
	public EntrySapForceAdvancedForFocal(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getFocalDefaultServerName() throws PssInternalException {
		return getEntries().getFirstEntryByClass(EntrySapFocalDefaultServer.class).getDefaultServerName();
	}
}
