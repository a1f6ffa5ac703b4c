package com.sydalia.db2.setup.components.installers;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessAppTierDb2;
import com.sydalia.infra.db.DbCluster;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.infra.setup.core.server.Server;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An installer for the DB2 Collector component.
 */
public class InstallerDb2Collector extends InstallerComponent
{
  /** Indicates whether or not to run the uninstall schema script. */
  private boolean m_runUninstallSchema = false;

  /** Indicates whether or not to run the install schema script. */
  private boolean m_runInstallSchema = true;

  /** Indicates whether or not to use manual schema install. */
  private boolean m_manualSchema;

  /** Parameter name for indication to use manual schema install. */
  public static final String PARAMETER_DB2_MANUAL_SCHEMA_INSTALL = "manual-schema-install";

  /**
   * Constructor.
   *
   * @param setupProcess The setup process.
   * @param componentInstallation The component installation.
   * @throws PssInternalException On unexpected error.
   */
  public InstallerDb2Collector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    super(setupProcess, componentInstallation);
    // The same registry flag is read by the action-items installer. When it is set, the schema
    // scripts are skipped and only the flag is passed on to the instance scripts.
    m_manualSchema = RegistryWrapper.getValueBoolean("/registry/products/infrastructure/setup/manual-schema-settings/manual-db2", getSetupProcess());
  }

  @Override
  protected int getTimeEstimationInstall() throws PssInternalException
  {
    // Estimates are in the installer's time units. For example, SAP on, no tablespace and a
    // cluster with instances gives 15 + 5 + 5 - 10 = 15.
    int timeEstimation = 15;
    DbProxy proxy = getSetupProcess().getProxy();
    // The cluster is looked up as "name-physicalId"; for example, "db2c" and "7" give "db2c-7".
    String clusterName = getParameters().getParameterValue("db2-cluster-name", true) +
      "-" +
      getParameters().getParameterValue("db2-cluster-phys-id", true);
    DbCluster cluster = DbCluster.loadByProxyTechnologyAndName(proxy, RegisteredProductDb2.TECHNOLOGY_DB2, clusterName, false);

    if (getParameters().getParameterValueAsBoolean("install-sap-inter-point", true))
    {
      timeEstimation += 5;
    }
    if (!getParameters().getParameterValueAsBoolean("db2-tablespace-exists", true))
    {
      timeEstimation += 5;
    }
    // A null cluster means this is its first instance, so the schema still has to be installed.
    if(cluster != null)
    {
      // This estimate also decides whether doInstall runs the schema script. The estimate must
      // therefore run before doInstall, or the schema is always installed.
      DbInstances instnces = DbInstances.loadByCluster(cluster, false);
      if(instnces.size() != 0)
      {
        m_runInstallSchema = false;
        timeEstimation -= 10;
      }
    }
    return  timeEstimation;
  }

  @Override
  protected int getTimeEstimationUninstall() throws PssInternalException
  {
    // This estimate also decides whether doUninstall removes the schema. Without it
    // m_runUninstallSchema stays false and the schema is kept.
    DbCluster cluster = ((SetupProcessAppTierDb2)getSetupProcess()).getDbInstance().getCluster();
    DbInstances instance = DbInstances.loadByCluster(cluster, false);
    int timeEstimation = 10;
    // The count still includes the instance being removed, so 1 means the cluster will become
    // empty.
    if ((instance.size() == 1)) //the last instance removed from cluster
    {
      m_runUninstallSchema = true;
      timeEstimation += 5;
    }

    return timeEstimation;
  }

  @Override
  protected int getTimeEstimationEdit() throws PssInternalException
  {
    return 0;
  }

  @Override
  protected InstallerPriority getPriority() throws PssInternalException
  {
    return InstallerPriority.INSTALL_ABOVE_NORMAL;
  }

  @Override
  protected void doInstall() throws PssInternalException
  {
    ScriptInput scriptInput = getScriptInput((SetupProcessAppTier) getSetupProcess());
    SetupProcessAppTier setupProcess = (SetupProcessAppTier)getSetupProcess();
    // Only install sends the cluster type. Uninstall passes the same input without it.
    addDb2ParameterLine(setupProcess, scriptInput, "db2-cluster-type");
    scriptInput.addLine(PARAMETER_DB2_MANUAL_SCHEMA_INSTALL, m_manualSchema);

    if(m_runInstallSchema && !m_manualSchema)
    {
      // When the tablespace is missing, the UDTBS run always comes before the UDTUN schema run
      // below.
      if (!getParameters().getParameterValueAsBoolean("db2-tablespace-exists", true))
      {
        runPwSchemaScript("pw-install-schema", "UDTBS");
      }
      runPwSchemaScript("pw-install-schema");
    }
    // The instance script runs whether or not the schema was installed, including in manual schema
    // mode.
    runScriptOnComponentServer("ud-instance-install", scriptInput, false, false);
  }

  /**
   * Gets the script input for the DB2 collector scripts.
   *
   * @param setupProcess Setup process.
   * @return Script input.
   * @throws PssInternalException On unexpected error.
   */
  public static ScriptInput getScriptInput(SetupProcessAppTier setupProcess) throws PssInternalException
  {
    // Shared by the action-items and SAP Inter Point installers. Every parameter is required, and
    // the password goes in as a password line.
    ScriptInput scriptInput = new ScriptInput();

    addDb2ParameterLine(setupProcess, scriptInput, "collector-server-machine-name");
    addDb2ParameterLine(setupProcess, scriptInput, "db2-instance");
    addDb2ParameterLine(setupProcess, scriptInput, "db2-database");
    addDb2ParameterLine(setupProcess, scriptInput, "db2-user");
    addDb2ParameterLine(setupProcess, scriptInput, "db2-encrypted-password", true);
    addDb2ParameterLine(setupProcess, scriptInput, "db2-port");
    addDb2ParameterLine(setupProcess, scriptInput, "db2-partition");

    Server collectorServer = setupProcess.getServers().getServerByParameter("collector-server-machine-name", true);
    scriptInput.addLine("server-full-name", collectorServer.getFullName());

    return scriptInput;
  }

  /**
   * Runs the PW schema installation script.
   *
   * @param action The action indicator.
   * @param product The product code.
   * @throws PssInternalException On unexpected error.
   */
  private void runPwSchemaScript(String action, String product) throws PssInternalException
  {
    runPwSchemaScript(action, product, getSetupProcess(), null, null);
  }

  /**
   * Runs the PW schema installation script.
   *
   * @param action The action indicator.
   * @param product The product code.
   * @param setupProcess The setup process.
   * @param ddmlsFolder Old ddmls folder.
   * @param defaultDdmlsFolder New ddmls folder.
   * @throws PssInternalException On unexpected error.
   */
  public static void runPwSchemaScript(String action, String product, SetupProcess setupProcess, String ddmlsFolder, String defaultDdmlsFolder) throws PssInternalException
  {
    SetupParameters parameters = setupProcess.getParameters();
    DbProxy proxy = setupProcess.getProxy();
    // The schema script targets the collector's DB2 host, but it runs on the PW Focal server found
    // below.
    DbServer collectorServer = DbServer.loadByProxyAndName(proxy, parameters.getParameterValue("collector-server-machine-name", true), false, true);

    ScriptInput scriptInput = new ScriptInput();
    scriptInput.setAutoInput(false);
    scriptInput.addLine("product", product);
    scriptInput.addLine("dbms", "udb");
    scriptInput.addLine("userid", parameters.getParameterValue("db2-user", true));
    scriptInput.addPasswordLine("password", parameters.getParameterValue("db2-encrypted-password", true));
    scriptInput.addLine("host", collectorServer.getFullName());
    scriptInput.addLine("port", parameters.getParameterValue("db2-port", true));
    scriptInput.addLine("sid", parameters.getParameterValue("db2-database", true));
    scriptInput.addLine("instanceName", parameters.getParameterValue("db2-instance", true));
    scriptInput.addLine("partition", parameters.getParameterValue("db2-partition", true));
    String tablespaceContainer = parameters.getParameterValue("db2-tablespace-container", true);
    scriptInput.addLine("tablespace-container", tablespaceContainer);
    String exlpainTablespace = parameters.getParameterValue("db2-tablespace", true);
    scriptInput.addLine("explain-tablespace", exlpainTablespace);

    scriptInput.addLine("os_flavor", collectorServer.getOsFlavor());
    // The managed-by value is always SYSTEM; it is never taken from a parameter.
    scriptInput.addLine("managed_by", "SYSTEM");

    // Instance callers pass null for both folders.
    SchemaInstallScript.updateScriptInput(scriptInput, ddmlsFolder, defaultDdmlsFolder);

    // The script is invoked on the PW Focal server, not on the collector server.
    DbServer server = RegisteredProductPw.TYPE_FOCAL.getInstalledDbServer(setupProcess.getProxy());
    ScriptInstallation scriptInstallation = new ScriptInstallation(setupProcess, action, scriptInput, server);
    scriptInstallation.setOldStdoutFormat(true, false);
    scriptInstallation.invoke();
  }

  /**
   * Runs the PW schema script for the "UDTUN" product.
   *
   * @param action The action indicator.
   * @throws PssInternalException On unexpected error.
   */
  private void runPwSchemaScript(String action) throws PssInternalException
  {
    runPwSchemaScript(action, "UDTUN");
  }

  /**
   * Adds a line to the script input based on the DB2 parameter name.
   *
   * @param setupProcess The setup process.
   * @param scriptInput The script input.
   * @param parameterName The parameter name.
   * @throws PssInternalException On unexpected error.
   */
  private static void addDb2ParameterLine(SetupProcessAppTier setupProcess, ScriptInput scriptInput, String parameterName) throws PssInternalException
  {
    addDb2ParameterLine(setupProcess, scriptInput, parameterName, false);
  }

  /**
   * Adds a line to the script input based on the DB2 parameter name.
   *
   * @param setupProcess The setup process.
   * @param scriptInput The script input.
   * @param parameterName The parameter name.
   * @param isPassword Indicates whether the parameter is a password type.
   * @throws PssInternalException On unexpected error.
   */
  private static void addDb2ParameterLine(SetupProcessAppTier setupProcess, ScriptInput scriptInput, String parameterName, boolean isPassword) throws PssInternalException
  {
    SetupParameters parameters = setupProcess.getParameters();

    if (isPassword)
    {
      scriptInput.addPasswordLine(parameterName, parameters.getParameterValue(parameterName, true));
    }
    else
    {
      scriptInput.addLine(parameterName, parameters.getParameterValue(parameterName, true));
    }
  }

  @Override
  protected void doEdit() throws PssInternalException
  {
    // Do nothing.
  }

  @Override
  protected void doUninstall() throws PssInternalException
  {
    ScriptInput scriptInput = getScriptInput((SetupProcessAppTier) getSetupProcess());
    scriptInput.addLine(PARAMETER_DB2_MANUAL_SCHEMA_INSTALL, m_manualSchema);
    // The instance is removed first. The schema goes only after that and only for the cluster's
    // last instance, and the uninstall actions run last.
    runScriptOnComponentServer("ud-instance-uninstall", scriptInput, false, false);
    if(m_runUninstallSchema && !m_manualSchema)
    {
      runPwSchemaScript("pw-uninstall-schema");
    }
    runScriptOnComponentServer("ud-instance-uninstall-actions", scriptInput, false, false);
  }
}
