/*
 * Runs the listener-side upgrade steps in one fixed order on a thread inside a
 * LogThreadGroupExtension group for the infra.upgrade log. The order is BackupOldVersion,
 * HandleInfraDb, PwDbUpdate, HandleSync, HandleUI and UpdateRegistrySpecific, then a refresh of
 * the I3FP service initialization. The first failing step stops the ones after it. run exits with
 * 0 only when doWork returns; any Throwable is logged and printed, and the process ends with -1.
 */
package com.sydalia.infra.upgrade.servers.script;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.BackupOldVersion;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.HandleSync;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.HandleUI;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.I3fpAgentInstallAndStart;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.PwDbUpdate;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.UpdateRegistrySpecific;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.infradb.HandleInfraDb;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogThreadGroupExtension;

public class I3UpdateJavaListener implements Runnable
{
	public static void main(String[] args)
	{
		ThreadGroup pssThreadGroup =
			new LogThreadGroupExtension(
				/*_logFileName*/ "infra.upgrade",
				/*_productCode*/ RegisteredProductInfrastructure.PRODUCT_CODE.getCode(),
				/*_installationCode*/ InstallationCode.FOCAL.getCode(),
				null,
				null);
		new Thread(pssThreadGroup, new I3UpdateJavaListener()).start();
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
    	// Set before any task runs, so the shared static flag is already in place for every step
    	// below.
    	CommunicationForI3FP.inI3FP = true;
    	new BackupOldVersion().invoke();
		// HandleInfraDb, HandleSync and UpdateRegistrySpecific always get true here, where
		// I3fpPostExtractManualScript passes its command-line proxy flag instead.
		new HandleInfraDb(true).invoke();
		new PwDbUpdate().invoke();
		new HandleSync(true).invoke();
		new HandleUI().invoke();
		new UpdateRegistrySpecific(true).invoke();
		// Called as a static method rather than through UpgradeTask.invoke, unlike the steps
		// above.
		I3fpAgentInstallAndStart.updateI3fpServiceInit();
	}


}
