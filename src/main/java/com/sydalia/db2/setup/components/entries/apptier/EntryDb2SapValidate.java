/*
 * Verifies the collected SAP connection details, but only when install-sap-inter-point is true. It
 * gathers the SAP fields and the collector server's full name into script input, then runs the
 * ud-sap-verify script on the process's instance database server. Its scope also includes
 * detected-proxy-id, so that parameter is also part of this entry's scope.
 */
package com.sydalia.db2.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Verifies the SAP connection details by running the ud-sap-verify script.
 */
public class EntryDb2SapValidate extends CollectionEntryVerifierNoResponse
{

    public EntryDb2SapValidate ( SetupProcess _process ) throws PssInternalException
    {
        super(_process);
        addScope("install-sap-inter-point");
        addScope("db2-sap-default-application-server");
        addScope("db2-sap-client-id");
        addScope("db2-sap-encrypted-password");
        addScope("db2-sap-system-name");
        addScope("db2-sap-system-number");
        addScope("db2-sap-user");
        addScope("detected-proxy-id");
    }

    @Override
    public boolean isMandatory ( ) throws PssInternalException
    {
        // Mandatory only when the base class says so and the SAP flag is true; otherwise
        // verification may be skipped.
        if (!super.isMandatory())
        {
            return false;
        }
        if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
        {
            return true;
        }
        return false;
    }

    @Override
    protected void execute ( ) throws PssInternalException
    {
        SetupParameters parameters = getParameters();
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();

        // Returning before the server lookup means that, when SAP is not installed, the collector
        // server parameter and the SAP fields are never read.
        if (!parameters.getParameterValueAsBoolean("install-sap-inter-point", true))
        {
            return;
        }

        // The database server sent to the script is the one named by
        // collector-server-machine-name. The script itself runs on getInstanceDbServer, which may
        // be a different server.
        Server server = process.getServers().getServerByParameter("collector-server-machine-name", true);

        ScriptInput input = new ScriptInput();
        input.addLine("db-server", server.getFullName());
        input.addLine("db-instance", parameters.getParameterValue("db2-sap-system-name", true));
        input.addLine("system_id", parameters.getParameterValue("db2-sap-system-name", true));
        input.addLine("default-app-server", parameters.getParameterValue("db2-sap-default-application-server", true));
        input.addLine("system-number", parameters.getParameterValue("db2-sap-system-number", true));
        input.addLine("username", parameters.getParameterValue("db2-sap-user", true));
        // The password goes in as a password line rather than a plain line, and keeps the
        // encrypted value stored in db2-sap-encrypted-password.
        input.addPasswordLine("password", parameters.getParameterValue("db2-sap-encrypted-password", true));
        input.addLine("client-id", parameters.getParameterValue("db2-sap-client-id", true));

        // Runs the verification; any outcome handling is left to runScript and the base verifier.
        runScript(getSetupProcess(), "ud-sap-verify", input, process.getInstanceDbServer());

    }

}
