/*
 * Runs the "in-os-configure" script on the component's server when that server is Unix. It runs
 * during install, and during edit for focal-type component installations, by calling doInstall
 * again. Uninstall does nothing. Install and edit are each estimated at 5, and uninstall at 0.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Description: runs the OS configuration script on unix server machines.
 */
public class InstallerServerOsScript extends InstallerComponent
{

     /**
      * Description: constructor.
      * 
      * @param setupProcess
      *        process
      * @param componentInstallation
      *        component installation
      * @throws PssInternalException
      *         error
      */
	public InstallerServerOsScript(SetupProcess setupProcess, ComponentInstallation componentInstallation)
			throws PssInternalException
	{
		super(setupProcess, componentInstallation);
	}

     /**
      * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doEdit()
      */
     @Override
     protected void doEdit() throws PssInternalException
	{
		// Only focal-type installations re-run the script on edit; other types do nothing here.
		if (getComponentInstallation().getComponentInstallationType().equals(RegisteredProductInfrastructure.TYPE_FOCAL) == true)
		{
			doInstall();//re-run the OS configuration on the focal server
		}
	}

     @Override
     protected void doInstall() throws PssInternalException
	{
          // Non-Unix servers return without running anything.
          if(getComponentInstallation().getServer().getOsFlavor() instanceof OsFlavorUnix)
          {
               runScriptOnComponentServer("in-os-configure", null, false, false);
          }
     }


     /**
      * @see com.sydalia.infra.setup.core.installers.InstallerComponent#doUninstall()
      */
     @Override
     protected void doUninstall() throws PssInternalException
     {
          /*
           * OS script does not need to be uninstalled
           */
     }


     /**
      * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getPriority()
      */
     @Override
     protected InstallerPriority getPriority() throws PssInternalException 
     {
          return InstallerPriority.INSTALL_NORMAL;
     }


	/**
	 * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationEdit()
	 */
	@Override
	protected int getTimeEstimationEdit() throws PssInternalException
	{
		// Estimate for edit, returned whatever the component type.
		return 5;
	}

	/**
	 * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationInstall()
	 */
	@Override
	protected int getTimeEstimationInstall() throws PssInternalException
	{
		return 5;
	}

	/**
	 * @see com.sydalia.infra.setup.core.installers.InstallerComponent#getTimeEstimationUninstall()
	 */
	@Override
	protected int getTimeEstimationUninstall() throws PssInternalException
	{
		// Nothing runs on uninstall, so nothing is estimated.
		return 0;
	}

}
