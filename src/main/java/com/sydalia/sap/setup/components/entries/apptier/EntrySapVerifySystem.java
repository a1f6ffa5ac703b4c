/*
 * Verifies the SAP system by running the "sp-verify-system" script on the server that the
 * EntrySapRunOnSapServer base passes to executeOnServer. Its seven script input lines come from
 * the seven parameters in its scope. The script receives the detected host that
 * EntrySapSetParameters produced, not the raw default application server. A simulated run leaves
 * the done state unchanged.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

/**
 * this entry verifies the SAP system details by running the verification script on the SAP server
 *
 */
public class EntrySapVerifySystem extends EntrySapRunOnSapServer {

    public EntrySapVerifySystem(SetupProcess setupProcess) throws PssInternalException {

        super(setupProcess);
        addScope("sap-system");
        addScope("detected-application-server-host-name");
        addScope("app-rout-string");
        addScope("db-system-number");
        addScope("sap-user");
        addScope("sap-encrypted-password");
        addScope("client-id");
    }

    @Override
    protected void executeOnServer(DbServer server) throws PssInternalException {

        ScriptInput input = new ScriptInput();
        // Automatic input is turned off, so the script receives only the lines added below.
        input.setAutoInput(false);
        input.addLine("sap-system-name", getParameters().getParameterValue("sap-system", true));
        // The host sent under "default-app-server" is the detected host, which may have come from
        // a routing string.
        input.addLine("default-app-server", getParameters().getParameterValue("detected-application-server-host-name", true));
        input.addLine("routing-string", getParameters().getParameterValue("app-rout-string", true));
        input.addLine("system-number", getParameters().getParameterValue("db-system-number", true));
        input.addLine("username", getParameters().getParameterValue("sap-user", true));
        // The password goes through addPasswordLine rather than addLine, which keeps it apart from
        // the plain input lines.
        input.addPasswordLine("password", getParameters().getParameterValue("sap-encrypted-password", true));
        input.addLine("client-id", getParameters().getParameterValue("client-id", true));
        // The script runs on the server passed in by the base class, not on the proxy's server.
        ScriptCollection script = new ScriptCollection(getSetupProcess(), "sp-verify-system", input, server);
        script.setOldStdoutFormat(true, false);
        script.invoke();
    }

    @Override
    public void setDone(boolean done, boolean simulate) {
        // a simulated run does not mark this entry as done
        if (simulate)
            return;
        // Only a real run passes the done flag on to the base.
        super.setDone(done, simulate);
    }
}
