/*
 * Verifies the chosen Oracle user before setup goes on. It checks the length of the name and
 * rejects the user returned by DbmsParameters.getPwUser when that user is on the same server and
 * instance. It then refreshes the detected Oracle values through EntryOracleI3User and runs the
 * or-verify-user script with both the user and the DBA credentials. When an existing user is kept,
 * it reads that user's tablespaces as defaults. execute runs these steps in that fixed order, so
 * an exception from an early step stops the later ones.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

public class EntryOracleI3UserVerify extends CollectionEntryVerifierNoResponse {
  public EntryOracleI3UserVerify(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    // Scope lists every parameter read by the checks and scripts below, plus detected-proxy-id.
    addScope("collector-server-machine-name");
    addScope("instance-name");
    addScope("oracle-connect-as");
    addScope("oracle-home");
    addScope("oracle-i3-user");
    addScope("oracle-i3-encrypted-password");
    addScope("oracle-dba-user");
    addScope("oracle-dba-encrypted-password");
    addScope("oracle-port");
    addScope("oracle-version");
    addScope("oracle-create-new-user");
    addScope("detected-proxy-id");
  }

  @Override
  protected void execute() throws PssInternalException {
    // This sets a limit of 30 characters on oracle-i3-user.
    getParameters().validateLength("oracle-i3-user", true, 30);
    verifyNotPwUser();
    EntryOracleI3User i3UserEntry = getEntries().getFirstEntryByClass(EntryOracleI3User.class);
    // Makes sure the detected Oracle parameters exist before the verify script runs, reusing the
    // detect script if it already ran.
    i3UserEntry.analyzeScriptStdout();
    runVerifyScript();
    getDefaultTablespace();
  }

  private void getDefaultTablespace() throws PssInternalException {
    // When oracle-create-new-user is true, no lookup runs and the tablespace defaults are left as
    // they are.
    if (getParameters().getParameterValueAsBoolean("oracle-create-new-user", true)) {
      return;
    }

    // EntryOracleUserFilter.runScript looks up the named user, and its results feed the two
    // defaults below.
    ScriptCollection script = EntryOracleUserFilter.runScript(getSetupProcess(), getParameters().getParameterValue("oracle-i3-user", true));
    for (ScriptResult scriptResult : script.getScriptResults()) {
      if (scriptResult instanceof ScriptResultDetect) {
        ScriptResultDetect scriptResultDetect = (ScriptResultDetect) scriptResult;
        String detectedName = scriptResultDetect.getDetectedName();
        // Names are matched exactly here, not by suffix as in EntryOracleI3User.
        if (detectedName.equals("/default-tablespace")) {
          getDefaults().setDefaultValue("oracle-tablespace-name", scriptResultDetect.getDetectedValue());
        }
        if (detectedName.equals("/temporary-tablespace")) {
          getDefaults().setDefaultValue("oracle-tablespace-temp-name", scriptResultDetect.getDetectedValue());
        }
      }
    }
  }

  private void verifyNotPwUser() throws PssInternalException {
    DbmsParameters dbmsParameters = new DbmsParameters(getSetupProcess());
    // Throws only when the server, instance and user all match, ignoring case. Example: DB1, ORCL
    // and USR configured for the DBMS against db1, orcl and usr entered fails, while any single
    // difference returns quietly.
    if (!dbmsParameters.getDbmsServer().equalsIgnoreCase(getParameters().getParameterValue("collector-server-machine-name", true))) {
      return;
    }
    if (!dbmsParameters.getDbmsInstance().equalsIgnoreCase(getParameters().getParameterValue("instance-name", true))) {
      return;
    }
    if (!dbmsParameters.getPwUser().equalsIgnoreCase(getParameters().getParameterValue("oracle-i3-user", true))) {
      return;
    }
    throw new InfraException(new UiMessage(11353));
  }

  private void runVerifyScript() throws PssInternalException {
    Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);
    String instance = RegisteredProductOracle.getRegistryInstance(getSetupProcess());

    ScriptInput scriptInput = new ScriptInput();
    // The input mirrors the detect input of EntryOracleI3User, and adds the create-new-user flag
    // and the user's own name and encrypted password.
    scriptInput.setAutoInput(false);
    scriptInput.addLine("connect_type", getParameters().getParameterValue("oracle-connect-as", true));
    scriptInput.addLineWithoutValue(instance);
    scriptInput.addLine(instance + "home", getParameters().getParameterValue("oracle-home", true));
    scriptInput.addLine(instance + "connection/create-new-user", getParameters().getParameterValue("oracle-create-new-user", true));
    scriptInput.addLine(instance + "connection/user", getParameters().getParameterValue("oracle-i3-user", true));
    scriptInput
      .addPasswordLine(instance + "connection/password", getParameters().getPasswordParameterValueAsEncrypted("oracle-i3-encrypted-password", true));
    scriptInput.addLine(instance + "connection/oracle-listener-port", getParameters().getParameterValue("oracle-port", true));
    scriptInput.addLine(instance + "connection/version", getParameters().getParameterValue("oracle-version", true));
    scriptInput.addLine(instance + "connection/dba-user", getParameters().getParameterValue("oracle-dba-user", true));
    scriptInput
      .addPasswordLine(
        instance + "connection/dba-password",
        getParameters().getPasswordParameterValueAsEncrypted("oracle-dba-encrypted-password", true)
      );
    scriptInput.addLine("server-full-name", server.getFullName());

    // Unlike the detect script, this runs on the DB server of the collector server found above,
    // and its results are not read here.
    ScriptCollection script = new ScriptCollection(getSetupProcess(), "or-verify-user", scriptInput, server.getDbServer());
    script.setOldStdoutFormat(true, false);
    script.invoke();
  }
}
