/*
 * Verifies the RSSD connection by running the "rs-verify-rssd" script on the collector database
 * server. The script receives the RSSD host, instance, port, database, user and encrypted
 * password. The instance and database values are the parameters that EntryReplicationDetectDb
 * stores from its own script or placeholders.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessApptierReplication;

public class EntryReplicationVerifyDatabase extends CollectionEntryVerifierNoResponse
{
    public EntryReplicationVerifyDatabase(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("sybase-replication-server-rssd-instance");
        addScope("sybase-replication-server-rssd-database");
        addScope("sybase-replication-server-rssd-host");
        addScope("sybase-replication-server-rssd-port");
        addScope("sybase-replication-server-rssd-encrypted-password");
    }

    private ScriptInput getInput() throws PssInternalException
    {
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        // Each plain line sends a parameter's value under a shorter script key; for example
        // sybase-replication-server-rssd-port goes out as "rssd-port".
        input.addLine("rssd-host", getParameters().getParameterValue("sybase-replication-server-rssd-host", true));
        input.addLine("rssd-instance", getParameters().getParameterValue("sybase-replication-server-rssd-instance", true));
        input.addLine("rssd-port", getParameters().getParameterValue("sybase-replication-server-rssd-port", true));
        input.addLine("rssd-database", getParameters().getParameterValue("sybase-replication-server-rssd-database", true));
        input.addLine("rssd-user", getParameters().getParameterValue("sybase-replication-server-rssd-i3-user", true));
        // The password is not read here as a value; it is handed to addLineDirect by its full
        // parameter name, together with the stored parameters.
        input.addLineDirect("sybase-replication-server-rssd-encrypted-password", getParameters());

        return input;
    }
    
    @Override
    protected void execute() throws PssInternalException
    {
        // The process must be a SetupProcessApptierReplication, which supplies the collector
        // database server the script runs on.
        SetupProcessApptierReplication process = (SetupProcessApptierReplication)getSetupProcess();
        runScript(getSetupProcess(), "rs-verify-rssd", getInput(), process.getCollectorDbServer());
    }
}
