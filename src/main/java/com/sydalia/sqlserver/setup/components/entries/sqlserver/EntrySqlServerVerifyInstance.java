/*
 * Verifies a SQL Server instance during setup and records where it runs and which version it is.
 * isScopeExist first checks the four base parameters. It then adds the I3 credential parameters
 * for SQL authentication and the OS credentials when the process needs them, and checks again.
 * execute calls runScript, which builds the input for the "sq-verify-instance" collection script,
 * runs it against the collector database server and returns it. extricateResults then reads the
 * detected server name and version from the results. If the script was not required, it derives
 * them from existing parameters instead. The name is resolved through ServerLocator and both
 * values are stored as parameters.
 */
package com.sydalia.sqlserver.setup.components.entries.sqlserver;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessAppTierSqlServer;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationNt;
import com.sydalia.sqlserver.setup.components.types.authentication.SqlServerAuthenticationSql;

import java.util.LinkedList;

/**
 * Entry to verify instance parameters.
 */
public class EntrySqlServerVerifyInstance extends CollectionEntryVerifierNoResponse {
    /**
     * Constructor.
     *
     * @param process Setup process.
     * @throws PssInternalException Internal error.
     */
    public EntrySqlServerVerifyInstance(SetupProcess process) throws PssInternalException {
        // These four scopes are always required; the credential scopes are added or left out on
        // each call to isScopeExist.
        super(process);

        addScope("detected-proxy-id");
        addScope("instance-name");
        addScope("collector-server-machine-name");
        addScope("sqlserver-authentication");
    }

    @Override
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException {

        // Removing every conditional scope first means each check starts from the constructor's
        // four scopes, so switching authentication between calls cannot leave stale credential
        // scopes required.
        removeScope("sqlserver-i3-user");
        removeScope("sqlserver-i3-encrypted-password");
        removeScope("os-user");
        removeScope("os-domain");
        removeScope("os-encrypted-password");

        // When a base parameter is missing this returns false before the authentication value is
        // read.
        if (!super.isScopeExist(forceMandatory)) {
            return false;
        }

        String authentication = getParameters().getParameterValue("sqlserver-authentication",
                true);

        // Only SQL authentication requires the I3 user and encrypted password; the authentication
        // type object's equals decides the match against the string value.
        if (new SqlServerAuthenticationSql().equals(authentication)) {
            addScope("sqlserver-i3-user");
            addScope("sqlserver-i3-encrypted-password");
        }

        // The setup process must be a SetupProcessAppTierSqlServer, or this cast throws
        // ClassCastException.
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) getSetupProcess();
        if (process.isOsAuthenticationRequired()) {
            addScope("os-user");
            addScope("os-domain");
            addScope("os-encrypted-password");
        }

        // This second check covers the base scopes plus any added above.
        return super.isScopeExist(forceMandatory);
    }

    /**
     * Verify instance and invoke script to get version and server.
     *
     * @param setupProcess The setup process
     * @return Script entry
     * @throws PssInternalException return exception
     */

    public static Script runScript(SetupProcess setupProcess) throws PssInternalException {
        SetupProcessAppTierSqlServer process = (SetupProcessAppTierSqlServer) setupProcess;
        ScriptInput input = new ScriptInput();

        input.setAutoInput(false);

        // The first line is the instance path built from the collector machine name, for example
        // DBHOST gives \instances\sql-server\DBHOST. The instance name follows, both added without
        // values.
        input.addLineWithoutValue(
                "\\instances\\sql-server\\" +
                        process.getParameters().getParameterValue(
                                "collector-server-machine-name", true));
        input.addLineWithoutValue(process.getParameters().getParameterValue(
                "instance-name", true));
        input.addLine("authentication",
                process.getParameters().getParameterValue("sqlserver-authentication", true));

        String authentication = process.getParameters().getParameterValue("sqlserver-authentication",
                true);

        // For NT authentication, the username and the clear-name form of the password parameter
        // are added without values. Any other value sends the I3 user and the encrypted password
        // taken directly from the process.
        if (new SqlServerAuthenticationNt().equals(authentication)) {
            input.addLineWithoutValue("username");
            input.addLineWithoutValue(SetupParameters.getClearParameterName("sqlserver-i3-encrypted-password"));
        } else {
            input.addLine("username",
                    process.getParameters().getParameterValue("sqlserver-i3-user", true));
            input.addLineDirect("sqlserver-i3-encrypted-password", process);
        }

        if (process.isOsAuthenticationRequired()) {
            input.addLineDirect("os-user", process);
            input.addLineDirect("os-domain", process);
            input.addLineDirect("os-encrypted-password", process);
        } else {
            // When OS authentication is not required, the three OS lines are still added, with
            // empty strings, and the password goes under its clear parameter name.
            input.addLine("os-user", "");
            input.addLine("os-domain", "");
            input.addLine(SetupParameters.getClearParameterName("os-encrypted-password"), "");
        }

        // These two result paths are added without values, and ischeckversion is set to the string
        // true.
        input.addLineWithoutValue("/products/i3fp/install/properties/result/instance-server");
        input.addLineWithoutValue("/products/i3fp/install/properties/result/instance-version");
        input.addLine("ischeckversion", "true");

        // The script runs against the collector database server; the returned object carries both
        // the results and whether running was required, which execute passes on.
        ScriptCollection script = new ScriptCollection(process, "sq-verify-instance", input,
                process.getCollectorDbServer());
        script.invoke();
        return script;
    }

    @Override
    protected void execute() throws PssInternalException {
        Script script = runScript(getSetupProcess());
        LinkedList<ScriptResult> scriptResults = script.getScriptResults();
        extricateResults(scriptResults, script.isRunScriptRequired());
    }

    private void extricateResults(LinkedList<ScriptResult> scriptResults, boolean scriptInvoked)
            throws PssInternalException {
        // Both start empty, so an invoked script with no matching detect results stores empty name
        // and version parameters.
        String detectedInstanceServer = "";
        String detectedInstanceVersion = "";

        if (scriptInvoked) {

            // A null result list after invocation is an error, while an empty list is accepted and
            // leaves both values empty.
            if (scriptResults == null) {
                throw new PssInternalException("Unable to verify instance, Script return no response.");
            }

            for (ScriptResult result : scriptResults) {
                if (result instanceof ScriptResultDetect) {
                    String name = ((ScriptResultDetect) result).getDetectedName();
                    String value = ((ScriptResultDetect) result).getDetectedValue();

                    // Names are matched by suffix; results that are not ScriptResultDetect are
                    // ignored, and a later match overwrites an earlier one.
                    if (name.endsWith("version")) {
                        detectedInstanceVersion = value;
                    }

                    if (name.endsWith("server-name")) {
                        detectedInstanceServer = EnhancedString.lower(value);
                    }
                }
            }
        } else {
            // Script not run: use the known server name, or the host part of the instance name.
            detectedInstanceServer = getParameters().getParameterValue("instance-server-machine-name",
                    false);
            if (detectedInstanceServer == null) {
                detectedInstanceServer = getParameters().getParameterValue("instance-name", true);
                // For example, instance-name DBHOST\INST1 yields DBHOST; a name with no backslash
                // is used whole.
                int slashPosition = detectedInstanceServer.indexOf('\\');
                detectedInstanceServer = (slashPosition == -1) ? detectedInstanceServer :
                        detectedInstanceServer.substring(0, slashPosition);
            }

            detectedInstanceServer = EnhancedString.lower(detectedInstanceServer);
            // In this branch the version is always set to this fixed literal.
            detectedInstanceVersion = "9.00.2047.00";
        }

        // Locate server.
        ServerLocator serverLocator = new ServerLocator(detectedInstanceServer, detectedInstanceServer, 0,
                true, false, true, true, getSetupProcess().getProxy());
        // A located server's name replaces the detected one; if nothing is found, the lower-cased
        // detected name is kept.
        DbServer dbServer = serverLocator.locate();
        if (dbServer != null) {
            detectedInstanceServer = dbServer.getName();
        }

        // Set parameters.
        Parameter parameter = new Parameter("instance-server-machine-name", detectedInstanceServer);
        // Both parameters are set even when their values are empty.
        this.setParameterAndForceDefaults(parameter);
        parameter = new Parameter("sqlserver-version", detectedInstanceVersion);
        this.setParameterAndForceDefaults(parameter);
    }
}
