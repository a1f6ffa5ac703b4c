/*
 * Runs the file-level upgrade steps I3RegistryUpdate, HandleJars, DeleteOldFiles and
 * PWOsAuthentication in that order, on a thread inside a LogThreadGroupExtension group for the
 * infra.upgrade log. The optional first argument becomes the proxy-upgrade flag handed to
 * I3RegistryUpdate. run exits with 0 after all four finish; otherwise it logs and prints any
 * Throwable and exits with -1.
 */
package com.sydalia.infra.upgrade.servers.script;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.DeleteOldFiles;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.HandleJars;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.I3RegistryUpdate;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.PWOsAuthentication;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogThreadGroupExtension;

public class I3UpdateListener implements Runnable
{
	
	/**
	 * Boxed Boolean: it stays null when main gets no arguments, and that null is passed as-is to
	 * I3RegistryUpdate.
	 */
	private static Boolean m_isProxyUpgrade;
	
	public static void main(String[] args)
	{
		if (args.length > 0)
		{
			// Boolean.valueOf gives true only for "true" in any letter case, so "yes", "1" or any
			// other text gives false.
			m_isProxyUpgrade = Boolean.valueOf(args[0]);
		}
		
		ThreadGroup pssThreadGroup =
			new LogThreadGroupExtension(
				/*_logFileName*/ "infra.upgrade",
				/*_productCode*/ RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				/*_installationCode*/ InstallationCode.FOCAL.getCode(),
				null,
				null);
		new Thread(pssThreadGroup, new I3UpdateListener()).start();
	}

	@Override
	public void run()
	{
      try
      {
    	 doWork();
    	 System.out.println("java upgrade script done");
		 System.exit(0);
      }
      catch (Throwable e)
      {
        ExceptionHandler.logAndReturnXmlError(e, UpgradeLogger.getLogger());
        System.out.println("java upgrade script failed: " + PssInternalException.getError(e).getTextSafe());
        System.exit(-1);
      }
	}

    private void doWork() throws PssInternalException
	{
		new I3RegistryUpdate(m_isProxyUpgrade).invoke();
		new HandleJars().invoke();
		new DeleteOldFiles().invoke();
		new PWOsAuthentication().invoke();
	}


}
