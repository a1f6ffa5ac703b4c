/*
 * Installer that runs the collector's "ud-instance-install-actions" script on the component
 * server. It builds the same base input as InstallerDb2Collector.getScriptInput, then adds the
 * cluster type and the manual-schema flag. The flag is read from the registry when the installer
 * is constructed. Edit repeats the install and uninstall does nothing.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An installer for the DB2 Collector Action Items component.
 */
public class InstallerDb2CollectorActionItems extends InstallerComponent
{
  /** Indicates whether or not to use manual schema install. */
  private boolean m_manualSchema;

  /**
   * Constructor.
   *
   * @param setupProcess The setup process.
   * @param componentInstallation The component installation.
   * @throws PssInternalException On unexpected error.
   */
  public InstallerDb2CollectorActionItems(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    super(setupProcess, componentInstallation);
    // Read once, here, so doInstall and doEdit use the value the registry held when this installer
    // was built. Later registry changes are not seen.
    m_manualSchema = RegistryWrapper.getValueBoolean("/registry/products/infrastructure/setup/manual-schema-settings/manual-db2", getSetupProcess());
  }

  @Override
  protected int getTimeEstimationInstall() throws PssInternalException
  {
    // Install and edit both run the same script, so they share the same estimate. Uninstall runs
    // nothing and is estimated at 0.
    return 5;
  }

  @Override
  protected int getTimeEstimationUninstall() throws PssInternalException
  {
    return 0;
  }

  @Override
  protected int getTimeEstimationEdit() throws PssInternalException
  {
    return 5;
  }

  @Override
  protected InstallerPriority getPriority() throws PssInternalException
  {
    return InstallerPriority.INSTALL_BELOW_NORMAL;
  }

  @Override
  protected void doInstall() throws PssInternalException
  {
    ScriptInput scriptInput = InstallerDb2Collector.getScriptInput((SetupProcessAppTier) getSetupProcess());
    SetupProcessAppTier setupProcess = (SetupProcessAppTier)getSetupProcess();
    // The value is fetched directly instead of through InstallerDb2Collector.addDb2ParameterLine,
    // which is private there; the resulting line has the same key and value.
    scriptInput.addLine("db2-cluster-type", setupProcess.getParameters().getParameterValue("db2-cluster-type", true));
    // Uses the Collector's public constant, so both installers pass the flag to their scripts
    // under the same key.
    scriptInput.addLine(InstallerDb2Collector.PARAMETER_DB2_MANUAL_SCHEMA_INSTALL, m_manualSchema);
    runScriptOnComponentServer("ud-instance-install-actions", scriptInput, false, false);
  }

  @Override
  protected void doEdit() throws PssInternalException
  {
    // Edit rebuilds the whole input from the current parameters and runs the install script again.
    doInstall();
  }

  @Override
  protected void doUninstall() throws PssInternalException
  {
    // Do nothing.
  }
}
