package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Binds the generic focal default-server entry to the SAP focal component type.
 */
public class EntrySapFocalDefaultServer extends EntryFocalDefaultServer {
	public EntrySapFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess, RegisteredProductSap.TYPE_FOCAL);
	}
}
