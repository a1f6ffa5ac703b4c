/*
 * Runs the "or-detect-tablespaces" script once per execution against the DB server of the machine
 * named by "collector-server-machine-name", building its input from the Oracle connection
 * parameters listed as scopes. The result is cached in m_script, and execute() clears it and calls
 * runScript() to refresh it. updateResults() is the read side: it reuses the cached script
 * (running it if none exists yet) and copies detected values whose names match a search text into
 * a caller-supplied list.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class EntryOracleTablespacesDetect extends CollectionEntryNoResponse
{
    /**
     * Holds the last invoked script, or null when none has run since the last execute();
     * updateResults() reads its results.
     */
    private ScriptCollection m_script;
    
    public EntryOracleTablespacesDetect(SetupProcess setupProcess)
            throws PssInternalException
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
        m_script = null;
        runScript();
    }
    
    private void runScript() throws PssInternalException
    {
        // Later calls reuse m_script; execute() clears it first, so a rerun picks up parameter
        // changes.
        if (m_script != null)
            return;
        
        // The script runs on the DB server of the machine chosen as collector server, and its full
        // name is passed as "server-full-name".
        Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);
        String registry = RegisteredProductOracle.getRegistryInstance(getSetupProcess());
        
        ScriptInput scriptInputDetect = new ScriptInput();
        
        scriptInputDetect.setAutoInput(false);
        scriptInputDetect.addLine("connect_type",  getParameters().getParameterValue("oracle-connect-as", true));
        // The registry prefix is written first as a bare line, then each Oracle key is that prefix
        // concatenated directly with a relative path such as "home" or "connection/dba-user".
        scriptInputDetect.addLineWithoutValue(registry);
        scriptInputDetect.addLine(registry + "home", getParameters().getParameterValue("oracle-home", true));
        scriptInputDetect.addLine(registry + "connection/dba-user", getParameters().getParameterValue("oracle-dba-user", true));
        // The DBA password goes through addPasswordLine in its encrypted form, not as a plain
        // addLine value.
        scriptInputDetect.addPasswordLine(registry + "connection/dba-password", getParameters().getPasswordParameterValueAsEncrypted("oracle-dba-encrypted-password", true));
        scriptInputDetect.addLine(registry + "connection/oracle-listener-port", getParameters().getParameterValue("oracle-port", true));
        scriptInputDetect.addLine(registry + "connection/version", getParameters().getParameterValue("oracle-version", true));
        scriptInputDetect.addLine("server-full-name", server.getFullName());
        
        m_script = new ScriptCollection(getSetupProcess(), "or-detect-tablespaces", scriptInputDetect, server.getDbServer());
        m_script.setOldStdoutFormat(true, true);
        m_script.invoke();
    }

    /**
     * Appends to the given list, never clears it, and removes no duplicates, so repeated calls
     * with the same search add the same values again. Results come from the cached script, so no
     * new script run happens between execute() calls.
     */
    public void updateResults(LinkedList<String> list, String search) throws PssInternalException
    {
        runScript();
        
        for(ScriptResult item : m_script.getScriptResults())
        {
            // Every result is cast without a type check, so this assumes the tablespace script
            // yields only detect results.
            ScriptResultDetect detect = (ScriptResultDetect) item;
            String detectedName = detect.getDetectedName();
            
            // This is a substring match: search "temp" keeps a result named "x/temp/y", and an
            // empty search keeps every result.
            if (detectedName.contains(search))
                list.add(detect.getDetectedValue());
        }
    }
}
