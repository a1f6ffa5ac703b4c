/*
 * Binds the base focal default-server entry to the Oracle focal product type.
 */
package com.sydalia.oracle.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalDefaultServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleFocalDefaultServer extends EntryFocalDefaultServer {

	public EntryOracleFocalDefaultServer(SetupProcess setupProcess) throws PssInternalException {
		// Passes the Oracle focal type to the base class; no method is overridden here.
		super(setupProcess, RegisteredProductOracle.TYPE_FOCAL);
	}

}
