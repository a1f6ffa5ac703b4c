package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDependencies;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Binds the generic focal dependencies entry to the SAP focal component type.
 */
public class EntrySapFocalDependencies extends EntryFocalDependencies {
	public EntrySapFocalDependencies(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductSap.TYPE_FOCAL);
	}
}
