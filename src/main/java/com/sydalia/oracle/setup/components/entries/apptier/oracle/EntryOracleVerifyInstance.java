/*
 * Checks the configured Oracle instance by running the "or-verify-instance" script on the
 * collector server's DB server, then transfers the collector package files to the collector DB
 * server. verify() builds the script input from the scoped connection parameters plus the
 * manual-schema flag. It clears any earlier warning code, and records a new one only from failure
 * results of a run that reports isRunScriptRequired(). execute() reports a fixed progress step
 * itself because script progress is ignored, and the HIGH priority and 60-second expected time are
 * supplied to the framework.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultFail;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.files.PackagesSpecifierOracleCollector;
import com.sydalia.oracle.setup.components.installers.InstallerOracleCollector;
import com.sydalia.oracle.setup.components.processes.SetupProcessAppTierOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

public class EntryOracleVerifyInstance extends CollectionEntryVerifierNoResponse
{
    public EntryOracleVerifyInstance(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        
        addScope("detected-proxy-id");
        addScope("collector-server-machine-name");
        addScope("instance-name");
        addScope("oracle-connect-as");
        addScope("oracle-home");
        addScope("oracle-dba-user");
        addScope("oracle-dba-encrypted-password");
        addScope("oracle-port");
        addScope("oracle-version");
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // Verification runs and records its warning before any files are transferred. A failure
        // result does not stop the transfer; only an exception thrown by verify() does.
        verify();
        // Progress is set here directly because updateProgress() below drops script progress.
        GuiApiProgress.updateProgress(getSetupProcess().getGuiApi(), 5, "verify script");
        
        // Add missing files
        SetupProcessAppTierOracle setupProcess = (SetupProcessAppTierOracle) getSetupProcess();
        DbServer dbServer = setupProcess.getCollectorDbServer();
        
        // Files are sent to the DB server returned by getCollectorDbServer(), and the entry's
        // 60-second expected time is passed to the transfer.
        new PackagesSpecifierOracleCollector().getFilesForInstallationComponent(setupProcess, dbServer).prepareAndTransfer(setupProcess, getExpectedTime(), dbServer);
    }
    
    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.HIGH;
    }

    @Override
    protected void updateProgress(int progress, boolean localScript) throws PssInternalException
    {
        // Not using script progress
    }
    
    @Override
    public int getExpectedTime()
    {
        // Also used as the time budget handed to prepareAndTransfer in execute().
        return 60; 
    }
    
    private void verify() throws PssInternalException
    {
        Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);
        String registry = RegisteredProductOracle.getRegistryInstance(getSetupProcess());
        
        ScriptInput scriptInputDetect = new ScriptInput();
        
        scriptInputDetect.setAutoInput(false);
        scriptInputDetect.addLine("connect_type",  getParameters().getParameterValue("oracle-connect-as", true));
        scriptInputDetect.addLineWithoutValue(registry);
        scriptInputDetect.addLine(registry + "home", getParameters().getParameterValue("oracle-home", true));
        scriptInputDetect.addLine(registry + "connection/dba-user", getParameters().getParameterValue("oracle-dba-user", true));
        scriptInputDetect.addPasswordLine(registry + "connection/dba-password",getParameters().getPasswordParameterValueAsEncrypted("oracle-dba-encrypted-password", true));
        scriptInputDetect.addLine(registry + "connection/oracle-listener-port", getParameters().getParameterValue("oracle-port", true));
        scriptInputDetect.addLine(registry + "connection/version", getParameters().getParameterValue("oracle-version", true));
        scriptInputDetect.addLine("server-full-name", server.getFullName());
        
        // Tells the script whether the collector schema is handled manually, as decided by
        // InstallerOracleCollector.
        scriptInputDetect.addLine("manual-schema", InstallerOracleCollector.isManualSchema(getSetupProcess()));
        
        ScriptCollection script = new ScriptCollection(getSetupProcess(), "or-verify-instance", scriptInputDetect, server.getDbServer());
        // The second flag is false here, unlike the true passed by the detect scripts.
        script.setOldStdoutFormat(true, false);
        script.invoke();
        
        // The warning parameter and its default are removed before results are inspected, so a
        // warning from an earlier run does not remain after a run without failures.
        getParameters().removeParameter("detected-oracle-warning-resource");
        getDefaults().removeDefaultValue("detected-oracle-warning-resource");
        
        // Failure results are examined only when the script reports isRunScriptRequired();
        // otherwise no warning is recorded.
        if (script.isRunScriptRequired())
        {
            for(ScriptResult scriptResult: script.getScriptResults())
            {
                if (scriptResult instanceof ScriptResultFail)
                {
                    ScriptResultFail fail = (ScriptResultFail) scriptResult;
                    // Each failure overwrites the same parameter, so with two failures only the
                    // second one's error code remains.
                    setParameterAndForceDefaults("detected-oracle-warning-resource", fail.getError().getCode());
                }
            }
        }
    }
}
