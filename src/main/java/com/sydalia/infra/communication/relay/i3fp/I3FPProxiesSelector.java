/*
 * Starts relays toward proxies, but only when running in the main JVM. invoke() launches a
 * "RelaySelector" thread, which first polls every 15 seconds until the I3FP agent reports up. It
 * then loads all DbProxy records and starts one I3FPRelay for each proxy flagged relay-to-main.
 * Failures from the loading step end the thread after a severe log entry.
 */
package com.sydalia.infra.communication.relay.i3fp;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.Verifier;
import com.sydalia.shared.exception.PssInternalException;

public class I3FPProxiesSelector implements Runnable
{
	public static void invoke() throws PssInternalException
	{
		if (MainThread.isMainJvm())
		{
			new Thread(new I3FPProxiesSelector(),"RelaySelector").start();
		}
	}

	public void run()
	{
		waitForI3FP();
		try
		{
			// Any exception from doWork is logged.
			doWork();
		}
		catch (Exception e)
		{				
			RelayLogger.severe(1000050,null,e);
		}
	}

  public void doWork() throws PssInternalException
  {
    // have the same workings as the main
    MainThread.setMainThread(true);

    int started = 0;
    //get all proxies with relaytomain
    for (DbProxy dbProxy : DbProxies.loadAll(false))
    {
      // The main infrastructure proxy is matched by alias and skipped, so no relay is opened to
      // it.
      if (dbProxy.getRelayToMain()
          && !dbProxy.getAlias().equals(RegisteredProductInfrastructure.TYPE_MAIN.getProxy().getAlias()))
      {
        started++;
        new I3FPRelay(dbProxy.getFullName(), dbProxy.getPort()).start();
      }
    }	

    // The count is logged only when at least one relay was started.
    if (started > 0)
      RelayLogger.info(1000051,new Object[]{new Integer(started)});
  }

	private void waitForI3FP()
	{
		// Waits with no limit, and interruptions of the sleep are ignored.
		while (!I3FPIsUp())
		{
			try
			{
				Thread.sleep(15000);
			}
			catch (Exception e)
			{
			}
		}
	}

	private boolean I3FPIsUp()
	{
        Verifier ver = new Verifier();
		return ver.isAgentUp("/product_n_code/IN/FP");
	}

}
