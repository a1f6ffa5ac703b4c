/*
 * Reuses the shared EntryGetServers entry, configured with the Oracle collector installation type,
 * and adds no behavior of its own.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntryGetServers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleCollectorServer extends EntryGetServers {

    public EntryOracleCollectorServer(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess, RegisteredProductOracle.TYPE_COLLECTOR);
    }
}
