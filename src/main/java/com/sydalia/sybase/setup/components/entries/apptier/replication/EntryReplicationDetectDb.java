/*
 * Verifies a replication server instance by running the "rs-verify-instance" script on the
 * collector database server, then stores the RSSD instance, database and version it reports as
 * parameters. The script input is built from the six scoped replication server parameters, a
 * connect flag and three OS credential lines. The flag and the OS lines come from overridable
 * hooks, so a subclass can change them. When the script does not need to run, fixed placeholder
 * values are stored instead. In both cases the instance name is then set from the replication
 * server instance name parameter.
 */
package com.sydalia.sybase.setup.components.entries.apptier.replication;

import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierRemote;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessApptierReplication;

public class EntryReplicationDetectDb extends CollectionEntryVerifierNoResponse
{

    /**
     * The six scoped parameters are the same six values getScriptInput reads for the script.
     */
    public EntryReplicationDetectDb(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        
        addScope("sybase-replication-server-instance-name");
        addScope("instance-server-machine-name");
        addScope("sybase-replication-server-port");
        addScope("sybase-replication-server-i3-user");
        addScope("sybase-replication-server-i3-encrypted-password");
        addScope("sybase-replication-server-sql-ini-path");
    }
    
    private Script getScript() throws PssInternalException
    {
        ScriptInput input = getScriptInput();
        // The cast requires a SetupProcessApptierReplication, which supplies the collector
        // database server the script runs on; any other process type throws ClassCastException.
        SetupProcessApptierReplication process = (SetupProcessApptierReplication)getSetupProcess();
        ScriptCollection script = runScript(getSetupProcess(), "rs-verify-instance", input, process.getCollectorDbServer());
        return script;
    }
    
    private ScriptInput getScriptInput() throws PssInternalException
    {
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        // Each replication server parameter goes out under a short script key; for example
        // sybase-replication-server-port is sent as "rs-port".
        input.addLine("rs-host", getParameters().getParameterValue("instance-server-machine-name", true));
        input.addLine("rs-instance", getParameters().getParameterValue("sybase-replication-server-instance-name", true));
        input.addLine("rs-port", getParameters().getParameterValue("sybase-replication-server-port", true));
        input.addLine("rs-user", getParameters().getParameterValue("sybase-replication-server-i3-user", true));
        input.addLine("rs-encrypted-password", getParameters().getParameterValue("sybase-replication-server-i3-encrypted-password", true));
        input.addLine("rs-interface-file", getParameters().getParameterValue("sybase-replication-server-sql-ini-path", true));
        // The connect flag comes from getStdinConnectToPw, which is true here only when the
        // process does not require OS authentication.
        input.addLine("connect-to-pw", getStdinConnectToPw());

        // The OS lines are added last, after the replication server lines, through a hook that
        // subclasses override.
        addScriptInputOs(input);
        return input;
    }

    protected void addScriptInputOs(ScriptInput input) throws PssInternalException
    {
        // In the base version all three OS lines carry empty values, and the password line is
        // keyed by the name getClearParameterName produces.
        input.addLine("os-user", "");
        input.addLine(SetupParameters.getClearParameterName("os-encrypted-password"), "");
        input.addLine("os-domain", "");
    }
    
    protected boolean getStdinConnectToPw() throws PssInternalException
    {
        // The setup process must also implement InterfaceSetupProcessWithOsAuthetication, or the
        // cast throws.
        InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication)getSetupProcess();
        return !process.isOsAuthenticationRequired();
    }
    
    @Override
    protected void execute() throws PssInternalException
    {

        Script script = getScript();
        // When no run is required, the script results are never read and placeholders fill the
        // three RSSD parameters.
        if(script.isRunScriptRequired())
        {
            getDetectionReal(script);
        }
        else
        {
            getDetectionDummy();   
        }
        // This runs after either branch, so the instance name is set whether the detection was
        // real or placeholder.
        SetupProcessAppTierRemote.setInstanceName(getParameters(), getDefaults(), "sybase-replication-server-instance-name");
    }

    private void getDetectionDummy() throws PssInternalException
    {
        // Fixed strings keep the three RSSD parameters filled for later readers such as
        // EntryReplicationRssdInstanceName and EntryReplicationRssdDatabase.
        getParameters().setParameter("sybase-replication-server-rssd-instance", "rssd-instance");
        getParameters().setParameter("sybase-replication-server-rssd-database", "rssd-db");
        getParameters().setParameter("sybase-replication-server-rssd-version", "rssd-version");
    }
    private void getDetectionReal(Script script) throws PssInternalException
    {
        for(ScriptResult result : script.getScriptResults())
        {
           // Every result must be a ScriptResultDetect, or the cast throws ClassCastException.
           ScriptResultDetect resultDetect = (ScriptResultDetect)result;
           // Matching is by the suffix of the detected name. The three suffixes differ in their
           // last characters, so each result sets at most one parameter; a name ending in
           // "rssd-version" matches only the third check. A later matching result overwrites an
           // earlier value.
           if(resultDetect.getDetectedName().endsWith("rssd-instance"))
           {
               getParameters().setParameter("sybase-replication-server-rssd-instance", resultDetect.getDetectedValue());
           }
           if(resultDetect.getDetectedName().endsWith("rssd-database"))
           {
               getParameters().setParameter("sybase-replication-server-rssd-database", resultDetect.getDetectedValue());
           }
           if(resultDetect.getDetectedName().endsWith("version"))
           {
               getParameters().setParameter("sybase-replication-server-rssd-version", resultDetect.getDetectedValue());
           }
        }
    }
}
