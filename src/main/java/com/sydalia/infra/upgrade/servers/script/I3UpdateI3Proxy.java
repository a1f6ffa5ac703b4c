/*
 * Upgrade entry point that only refreshes the I3FP service initialization. main starts one thread
 * inside a LogThreadGroupExtension group set up for the infra.upgrade log, and run calls doWork.
 * The process then ends with exit status 0, or with -1 after the error is logged and printed.
 */
package com.sydalia.infra.upgrade.servers.script;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.upgrade.UpgradeLogger;
import com.sydalia.infra.upgrade.v87Tov90.tasks.implementors.I3fpAgentInstallAndStart;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogThreadGroupExtension;

public class I3UpdateI3Proxy implements Runnable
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
		new Thread(pssThreadGroup, new I3UpdateI3Proxy()).start();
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
        // Catching Throwable means errors as well as exceptions are logged, reported and turned
        // into exit status -1.
        ExceptionHandler.logAndReturnXmlError(e, UpgradeLogger.getLogger());
        System.out.println("java upgrade script failed: " + PssInternalException.getError(e).getTextSafe());
        System.exit(-1);
      }
	}

    private void doWork() throws PssInternalException
	{
		// Sets the shared static flag before the update call, so it is already in place for that
		// call.
		CommunicationForI3FP.inI3FP = true;
		I3fpAgentInstallAndStart.updateI3fpServiceInit();
	}


}
