/*
 * Offers a list of Oracle users, detected by the "or-detect-users" script on the collector
 * server's DB server, as choices for the optional "oracle-user-filter" field. getList() passes the
 * filter currently entered to the static runScript(), then keeps the values of detect results
 * whose names end in "/name". runScript() is public and static, so callers holding only a
 * SetupProcess can run the same detection with their own filter.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntryOracleUserFilter extends CollectionEntryDetectList
{
    public EntryOracleUserFilter(SetupProcess setupProcess) throws PssInternalException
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
        addScope("oracle-version");
    }
    
    @Override
    protected boolean isMandatory() throws PssInternalException
    {
        // Returning false lets the setup continue with no user filter chosen.
        return false;
    }

    @Override
    protected String getRequiredField() throws PssInternalException
    {
        return "oracle-user-filter";
    }

    @Override
    protected List<String> getList() throws PssInternalException
    {
        // The filter already entered is fed back to the script, so the offered list depends on the
        // current value of the same field it fills.
        String filter = getParameters().getParameterValue(getRequiredField(), true);
        ScriptCollection result = runScript(getSetupProcess(), filter);
        
        LinkedList<String> list = new LinkedList<>();
        for(ScriptResult scriptResult : result.getScriptResults())
        {
            // Results of other types, such as failures, are skipped rather than cast.
            if (!(scriptResult instanceof ScriptResultDetect))
                continue;
            
            ScriptResultDetect resultDetect = (ScriptResultDetect) scriptResult;
            
            String name = resultDetect.getDetectedName();
            // Only the name entry of each detected item is kept: a result named "a/b/name" adds
            // its value, while "a/b/other" is ignored.
            if (!name.endsWith("/name"))
                continue;
            
            String user = resultDetect.getDetectedValue();
            list.add(user);
        }
        
        return list;
    }

    /**
     * Builds the same connection input as the other detect entries, plus a registry-prefixed
     * "filter" line, then invokes the script and returns it with its results for the caller to
     * read.
     */
    public static ScriptCollection runScript(SetupProcess setupProcess, String filter) throws PssInternalException
    {
        // The process must be a SetupProcessAppTierWithCollector, otherwise the cast throws
        // ClassCastException.
        SetupProcessAppTierWithCollector setupProcessAppTier = (SetupProcessAppTierWithCollector) setupProcess; 
        
        Server server = setupProcessAppTier.getServers().getServerByParameter("collector-server-machine-name", true);
        SetupParameters parameters = setupProcessAppTier.getParameters();
        
        String registry = RegisteredProductOracle.getRegistryInstance(setupProcessAppTier);
        
        ScriptInput scriptInputDetect = new ScriptInput();
        
        scriptInputDetect.setAutoInput(false);
        scriptInputDetect.addLine("connect_type",  parameters.getParameterValue("oracle-connect-as", true));
        scriptInputDetect.addLineWithoutValue(registry);
        scriptInputDetect.addLine(registry + "home", parameters.getParameterValue("oracle-home", true));
        scriptInputDetect.addLine(registry + "connection/dba-user", parameters.getParameterValue("oracle-dba-user", true));
        scriptInputDetect.addPasswordLine(registry + "connection/dba-password", parameters.getPasswordParameterValueAsEncrypted("oracle-dba-encrypted-password", true));
        scriptInputDetect.addLine(registry + "connection/oracle-listener-port", parameters.getParameterValue("oracle-port", true));
        scriptInputDetect.addLine(registry + "connection/version", parameters.getParameterValue("oracle-version", true));
        // The filter value is written as given, so whatever getList() read from the parameters
        // reaches the script unchanged.
        scriptInputDetect.addLine(registry + "filter", filter);
        scriptInputDetect.addLine("server-full-name", server.getFullName());
        
        ScriptCollection result = new ScriptCollection(setupProcessAppTier, "or-detect-users", scriptInputDetect, server.getDbServer());
        result.setOldStdoutFormat(true, true);
        result.invoke();
        return result;
    }
}
