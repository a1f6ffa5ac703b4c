/*
 * Detects the default Oracle user for the collector instance by running the or-detect-default-user
 * script in install mode, and also records the instance's detected NLS settings, bitness, database
 * id and name, and cluster settings as parameters. getScript builds the script input from the
 * Oracle connection parameters and caches the script in m_script. analyzeScriptStdout reuses that
 * cache, invoking a new script only when none is cached, and then either parses the results or
 * writes fixed values when the script is not run. getDetectedSection triggers that analysis after
 * normal detection, and EntryOracleI3UserVerify calls it again before verifying.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.cluster.core.instances.ClusterType;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectScript;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class EntryOracleI3User extends CollectionEntryDetectScript {
  /**
   * This detector connection name is mapped onto oracle-i3-user in getConnections.
   */
  private static final String NAME = "name";
  /**
   * Set only by getScript in install mode and read by analyzeScriptStdout, so one built script
   * serves both detection and result parsing.
   */
  private ScriptCollection m_script;

  public EntryOracleI3User(SetupProcess setupProcess) throws PssInternalException {
    super(setupProcess);
    // Scope covers the script input fields and the server and instance names that build the
    // detection filter, plus detected-proxy-id.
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
  protected DetectorParametersConnections getConnections() throws PssInternalException {
    DetectorParametersConnections detectorParametersConnections = new DetectorParametersConnections();
    detectorParametersConnections.addConnection(NAME, "oracle-i3-user");
    SetupProcessAppTierWithCollector setupProcessAppTierWithCollector = (SetupProcessAppTierWithCollector) getSetupProcess();
    // Example of the filter path: collector DB1 and instance ORCL give
    // /instances/oracle/DB1/ORCL/users.
    detectorParametersConnections.setFilter(
      "/instances/oracle/" + setupProcessAppTierWithCollector.getCollectorServerName() + "/" +
        setupProcessAppTierWithCollector.getInstanceName() + "/users"
    );
    return detectorParametersConnections;
  }

  @Override
  protected String getRequiredField() throws PssInternalException {
    return "oracle-i3-user";
  }

  @Override
  protected Element getDetectedSection() throws PssInternalException {
    Element result = super.getDetectedSection();
    // also stores the other detected Oracle values as parameters
    analyzeScriptStdout();
    return result;
  }

  @Override
  protected ScriptCollection getScript() throws PssInternalException {
    // Outside install mode no script is built, and m_script keeps whatever it already held.
    if ((!(getSetupProcess().getMode() instanceof SetupModeInstall))) {
      return null;
    }
    SetupProcessAppTierWithCollector setupProcess = (SetupProcessAppTierWithCollector) getSetupProcess();
    SetupParameters parameters = setupProcess.getParameters();
    Server server = getSetupProcess().getServers().getServerByParameter("collector-server-machine-name", true);
    // Every instance-specific input key below is prefixed with this registry instance string.
    String instance = RegisteredProductOracle.getRegistryInstance(setupProcess);

    ScriptInput scriptInput = new ScriptInput();
    scriptInput.setAutoInput(false);
    scriptInput.addLine("connect_type", parameters.getParameterValue("oracle-connect-as", true));
    scriptInput.addLineWithoutValue(instance);
    scriptInput.addLine(instance + "home", parameters.getParameterValue("oracle-home", true));
    scriptInput.addLine(instance + "connection/dba-user", parameters.getParameterValue("oracle-dba-user", true));
    // The DBA password is added as a password line and stays in its encrypted form.
    scriptInput.addPasswordLine(
      instance + "connection/dba-password",
      parameters.getPasswordParameterValueAsEncrypted("oracle-dba-encrypted-password", true)
    );
    scriptInput.addLine(instance + "connection/oracle-listener-port", parameters.getParameterValue("oracle-port", true));
    scriptInput.addLine(instance + "connection/version", parameters.getParameterValue("oracle-version", true));
    scriptInput.addLine("server-full-name", server.getFullName());
    // The script runs on the collector DB server taken from the setup process, and it is cached so
    // that analyzeScriptStdout can read its results later.
    m_script = new ScriptCollection(setupProcess, "or-detect-default-user", scriptInput, setupProcess.getCollectorDbServer());
    m_script.setOldStdoutFormat(true, true);
    return m_script;
  }

  public void analyzeScriptStdout() throws PssInternalException {
    // Edit mode skips all handling of detected values.
    if (getSetupProcess().getMode() instanceof SetupModeEdit) {
      return;
    }
    // A script is built and invoked here only when none is cached; a cached script is read as it
    // is, without a second invoke.
    if (m_script == null) {
      m_script = getScript();
      m_script.invoke();
    }
    // When the script does not need to run, fixed values fill the same parameters, so later
    // entries still find them.
    if (m_script.isRunScriptRequired()) {
      analyzeScriptStdoutReal();
    } else {
      analyzeScriptStdoutBypass();
    }
  }

  private void analyzeScriptStdoutBypass() throws PssInternalException {
    SetupLogger.trace("bypass set values from detector");
    // Unlike the other values, the user name is set only as a default and not as a parameter.
    getDefaults().setDefaultValue("oracle-i3-user", "I3_DETECTED_USER");
    setParameterAndForceDefaults("detected-oracle-nls-language", "AMERICAN_AMERICA.WE8MSWIN1252");
    setParameterAndForceDefaults("detected-oracle-nls-charset", "WE8MSWIN1252");
    setParameterAndForceDefaults("detected-oracle-bits", "32");
    setParameterAndForceDefaults("detected-oracle-database-id", "1141102091");
    setParameterAndForceDefaults("detected-oracle-cluster-type", ClusterType.STANDALONE.toString());
    setParameterAndForceDefaults("detected-oracle-cluster-instance-sequence", "1");
    // The database name copies instance-name; for example, ORCL gives
    // detected-oracle-database-name ORCL.
    setParameterAndForceDefaults("detected-oracle-database-name", getParameters().getParameterValue("instance-name", true));
  }

  private void analyzeScriptStdoutReal() throws PssInternalException {
    // Results that are not detect results are skipped. Names are matched by suffix, so any path
    // ending in /nls-lang counts, for instance. A later match overwrites an earlier one, and
    // unmatched names are ignored.
    for (ScriptResult scriptResult : m_script.getScriptResults()) {
      if (scriptResult instanceof ScriptResultDetect) {
        ScriptResultDetect scriptResultDetect = (ScriptResultDetect) scriptResult;
        String detectedName = scriptResultDetect.getDetectedName();
        // This check sits outside the else-if chain below, so the user default is tested on its
        // own for every result.
        if (detectedName.endsWith("/default-user")) {
          getDefaults().setDefaultValue("oracle-i3-user", scriptResultDetect.getDetectedValue());
        }
        if (detectedName.endsWith("/nls-lang")) {
          setParameterAndForceDefaults("detected-oracle-nls-language", scriptResultDetect.getDetectedValue());
        } else if (detectedName.endsWith("/nls-charset")) {
          setParameterAndForceDefaults("detected-oracle-nls-charset", scriptResultDetect.getDetectedValue());
        } else if (detectedName.endsWith("/number-bits")) {
          // Example: a result ending in /number-bits with value 64 sets detected-oracle-bits to
          // 64.
          setParameterAndForceDefaults("detected-oracle-bits", scriptResultDetect.getDetectedValue());
        } else if (detectedName.endsWith("/oracle-dbid")) {
          setParameterAndForceDefaults("detected-oracle-database-id", scriptResultDetect.getDetectedValue());
        } else if (detectedName.endsWith("/oracle-database-name")) {
          setParameterAndForceDefaults("detected-oracle-database-name", scriptResultDetect.getDetectedValue());
        } else if (detectedName.endsWith("/cluster-type")) {
          setParameterAndForceDefaults("detected-oracle-cluster-type", scriptResultDetect.getDetectedValue());
        } else if (detectedName.endsWith("/instance-number")) {
          setParameterAndForceDefaults("detected-oracle-cluster-instance-sequence", scriptResultDetect.getDetectedValue());
        }
      }
    }
  }
}
