/*
 * Checks, at dependency priority, that the chosen connection pool server name matches a server
 * recorded under the setup process's proxy; the entry stores nothing, and the lookup result is
 * discarded.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The connection pool server must be a server of the process's proxy; loading it fails otherwise.
 */
public class EntryOracleConnectionPoolServerValidate extends CollectionEntryNoResponse {
    public EntryOracleConnectionPoolServerValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("detected-proxy-id");
        // execute reads both the proxy, through the setup process, and this server name.
        addScope("oracle-connection-pool-server");
    }

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.DEPENDENCIES;
    }

    @Override
    protected void execute() throws PssInternalException {
        String serverName = getParameters().getParameterValue("oracle-connection-pool-server", true);
        // The returned server is not kept; only the outcome of the lookup for this name matters.
        DbServer.loadByProxyAndName(getSetupProcess().getProxy(), serverName, false, true);
    }
}
