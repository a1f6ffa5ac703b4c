/*
 * Checks the client collector configuration by running the ww-verify-collector script on the
 * collector's server. isScopeExist decides which parameters the entry waits on, and adds the three
 * web instrumentation parameters only when web instrumentation is enabled. execute then builds the
 * script input from WebClientCollectorSettings and invokes the script. It skips the run when those
 * settings report the collector as disabled.
 */
package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.WebClientCollectorSettings;

/**
 * This entry does verification of the collector configuration.
 */
public class EntryWebCollectorVerify extends CollectionEntryNoResponse
{
    /**
     * Create entry
     * @param setupProcess setup process
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebCollectorVerify(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        addScope("web-instrumentation-enabled");
        addScope("detected-proxy-id");
    }

    @Override
    protected boolean isScopeExist(boolean test) throws PssInternalException
    {
        // The three web scopes are cleared on every call, so a scope added while web was enabled
        // does not linger after it is switched off.
        removeScope("web-instrumentation-server-identification");
        removeScope("web-instrumentation-http-port");
        removeScope("web-instrumentation-https-enabled");
        // The base check runs first with only the constructor scopes, so
        // web-instrumentation-enabled is read only after those scopes exist.
        if (!super.isScopeExist(test))
        {
            return false;
        }

        // Add the web instrumentation parameters to the scope if web is enabled.
        boolean webEnabled = getSetupProcess().getParameters().getParameterValueAsBoolean("web-instrumentation-enabled", true);
        if (webEnabled)
        {
            addScope("web-instrumentation-server-identification");
            addScope("web-instrumentation-http-port");
            addScope("web-instrumentation-https-enabled");
        }

        // The check runs again with the larger scope, so when web is enabled the entry also waits
        // on the server identification, HTTP port and HTTPS flag.
        return super.isScopeExist(test);
    }

    @Override
    protected void execute() throws PssInternalException
    {
        // load the client collector settings.
        WebClientCollectorSettings clientCollectorSettings = new WebClientCollectorSettings();
        // Nothing is verified when the collector settings are not enabled for this process.
        if (!clientCollectorSettings.isEnabled(getSetupProcess()))
        {
            return;
        }

        // Prepare collection.
        String collectorServer = getParameters().getParameterValue("client-collector-server-machine-name", true);
        // The collector host is looked up on the current proxy by the name in
        // client-collector-server-machine-name, and the script runs against that server.
        DbServer dbServer = DbServer.loadByProxyAndName(getSetupProcess().getProxy(), collectorServer, false, true);

        ScriptInput input = new ScriptInput();
        clientCollectorSettings.addParametersForScript(getSetupProcess(), input, false);

        input.setAutoInput(false);

        // invoke verification.
        ScriptCollection verifyScript = new ScriptCollection(getSetupProcess(), "ww-verify-collector", input, dbServer);
        verifyScript.setOldStdoutFormat(true, false);

        verifyScript.invoke();
    }
}
