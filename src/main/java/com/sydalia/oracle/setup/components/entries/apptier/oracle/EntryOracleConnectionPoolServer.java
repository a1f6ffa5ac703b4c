/*
 * Collects the name of the server that opens the Oracle connection pool, offering the collector
 * server's machine name as the default value and letting the user change it.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The server that opens the instance's connection pool ("oracle-connection-pool-server"); it
 * defaults to the collector's server.
 */
public class EntryOracleConnectionPoolServer extends CollectionEntryDetectOneField {
    public EntryOracleConnectionPoolServer(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        // handleDefaults reads this key to build the default, and it is the only scope this entry
        // adds.
        addScope("collector-server-machine-name");
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-connection-pool-server";
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        // The required field and the default share one key, so renaming getRequiredField moves
        // both.
        getDefaults().setDefaultValue(getRequiredField(), getParameters().getParameterValue("collector-server-machine-name", true));
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }
}
