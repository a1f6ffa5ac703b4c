/*
 * Installer that, when the "install-storage" parameter is true, runs "ud-install-storage" with the
 * instance server name, the instance name and the storage type code. The script runs on the server
 * of the component installation given to the constructor. Edit repeats the install and uninstall
 * does nothing.
 */
package com.sydalia.db2.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.ScriptInstallation;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An installer for installing Db2 storage.
 */
public class InstallerDb2Storage extends InstallerProcessOnce
{
  /** The storage installation component. */
  ComponentInstallation m_storageInstallation;

  /**
   * Constructor.
   *
   * @param setupProcess The setup process.
   * @param componentInstallation The component installation.
   * @throws PssInternalException On unexpected error.
   */
  public InstallerDb2Storage(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    super(setupProcess);
    // Kept because the superclass constructor takes only the process. This object later supplies
    // both the target server and the storage type code.
    m_storageInstallation = componentInstallation;
  }

  @Override
  protected int getTimeEstimationInstall() throws PssInternalException
  {
    return 5;
  }

  @Override
  protected int getTimeEstimationUninstall() throws PssInternalException
  {
    return 5;
  }

  @Override
  protected int getTimeEstimationEdit() throws PssInternalException
  {
    // Edit runs doInstall, so its estimate is taken from the install estimate and stays equal to
    // it if that estimate changes.
    return getTimeEstimationInstall();
  }

  @Override
  protected InstallerPriority getPriority() throws PssInternalException
  {
    return InstallerPriority.INSTALL_NORMAL;
  }

  @Override
  protected void doInstall() throws PssInternalException
  {
    SetupProcessAppTier setupProcess = (SetupProcessAppTier)getSetupProcess();
    // When the parameter is false, nothing is built or run. Because doEdit calls doInstall, an
    // edit with the flag off also runs no script.
    if (!setupProcess.getParameters().getParameterValueAsBoolean("install-storage", true))
    {
      return;
    }
    ScriptInput scriptInput = new ScriptInput();
    scriptInput.setAutoInput(false);
    scriptInput.addLine("db-server", setupProcess.getInstanceServerName());
    scriptInput.addLine("db-instance", setupProcess.getInstanceName());
    // The storage type is passed as the code string of the component's installation type, not as a
    // parameter value.
    scriptInput.addLine("storage-type", m_storageInstallation.getComponentInstallationType().getInstallationCode().getCode());

    // The script targets the storage component's own server, which may differ from the instance
    // server whose name is passed in the input.
    ScriptInstallation scriptInstallation = new ScriptInstallation(setupProcess, "ud-install-storage", scriptInput, m_storageInstallation.getServer());
    scriptInstallation.invoke();
  }

  @Override
  protected void doUninstall() throws PssInternalException
  {
    // Do nothing.
  }

  @Override
  protected void doEdit() throws PssInternalException
  {
    doInstall();
  }
}
