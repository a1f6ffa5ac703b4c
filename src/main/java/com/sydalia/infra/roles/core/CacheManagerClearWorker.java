/*
 * Runnable that runs a full local cache clear plus a sync and clear to all proxies. In the main
 * JVM it first marks its thread as the main thread, because clearCache only starts the proxy
 * worker on that thread.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;

public class CacheManagerClearWorker implements Runnable
{
	private static Logger logger = RolesLogger.getLogger();
	
	public void run()
	{
		try
		{
			if(MainThread.isMainJvm())
				MainThread.setMainThread(true);
		} 
		catch (PssInternalException e)
		{
			logger.log(Level.WARNING, "1002300", "failed to handling the Main threas state.", null, e);
		}
		CacheManager.clearCache(false, true, null);
	}
}
