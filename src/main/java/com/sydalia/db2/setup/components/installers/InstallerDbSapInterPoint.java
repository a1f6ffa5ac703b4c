/*
 * Installer whose install and edit both run "ud-sap-action-items", and whose uninstall runs
 * "ud-restart-collector". Both scripts run on the component server. Every script gets its input
 * from InstallerDb2Collector.getScriptInput, so it needs the collector's parameters and its server
 * to be resolvable.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An installer for the DB2 SAP Inter Point component.
 */
public class InstallerDbSapInterPoint extends InstallerComponent
{
  /**
   * Constructor.
   *
   * @param setupProcess The setup process.
   * @param componentInstallation The component installation.
   * @throws PssInternalException On unexpected error.
   */
  public InstallerDbSapInterPoint(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    super(setupProcess, componentInstallation);
  }

  @Override
  protected int getTimeEstimationInstall() throws PssInternalException
  {
    // Install is estimated at 0. InstallerDb2Collector already adds 5 to its own install estimate
    // when "install-sap-inter-point" is true.
    return 0;
  }

  @Override
  protected int getTimeEstimationUninstall() throws PssInternalException
  {
    return 5;
  }

  @Override
  protected int getTimeEstimationEdit() throws PssInternalException
  {
    return 0;
  }

  @Override
  protected InstallerPriority getPriority() throws PssInternalException
  {
    return InstallerPriority.INSTALL_NORMAL;
  }

  @Override
  protected void doInstall() throws PssInternalException
  {
    // The input holds the collector server name, the DB2 instance, database, user, port and
    // partition, the encrypted password as a password line, and the collector server's full name.
    ScriptInput scriptInput = InstallerDb2Collector.getScriptInput((SetupProcessAppTier) getSetupProcess());
    runScriptOnComponentServer("ud-sap-action-items", scriptInput, false, false);
  }

  @Override
  protected void doEdit() throws PssInternalException
  {
    // Edit rebuilds the input and runs the same action-items script again.
    doInstall();
  }

  @Override
  protected void doUninstall() throws PssInternalException
  {
    ScriptInput scriptInput = InstallerDb2Collector.getScriptInput((SetupProcessAppTier) getSetupProcess());
    // Uninstall removes nothing through its own steps; it only runs the collector restart script
    // with the same input as install.
    runScriptOnComponentServer("ud-restart-collector", scriptInput, false, false);
  }
}
