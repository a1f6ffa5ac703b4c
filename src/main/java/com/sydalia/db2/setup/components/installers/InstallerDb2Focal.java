package com.sydalia.db2.setup.components.installers;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.predefined.InstallerFocalStandard;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * An installer that installs the DB2 Focal component.
 */
public class InstallerDb2Focal extends InstallerFocalStandard
{
  /**
   * Constructor.
   *
   * @param setupProcess The setup process.
   * @param componentInstallation The component installation.
   * @throws PssInternalException On unexpected error.
   */
  public InstallerDb2Focal(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
  {
    // All install behaviour comes from the standard Focal installer. Only the DB2 Focal
    // installation type is supplied here.
    super(RegisteredProductDb2.TYPE_FOCAL, setupProcess, componentInstallation);
  }
}
