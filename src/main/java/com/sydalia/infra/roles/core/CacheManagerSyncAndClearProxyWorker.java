/*
 * Thread that can sync proxies and then sends them clear-cache. Workers with the same flags and
 * proxy id share one RolesSyncAction, held in a static map. A worker whose startWork returns false
 * exits without doing anything, and finishWork runs after the work even if it throws.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.roles.RolesLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.sync.SyncProxy;

import java.util.HashMap;

public class CacheManagerSyncAndClearProxyWorker extends Thread implements Runnable
{
	private static Logger m_logger = RolesLogger.getLogger();

	private static volatile HashMap<String,RolesSyncAction> m_actions = new HashMap<>();
	
	private boolean m_mainThread;
	private boolean m_runSync;
	private Integer m_proxyId;
	
	public CacheManagerSyncAndClearProxyWorker(boolean mainThread, boolean runSync, Integer proxyId)
	{
		m_mainThread = mainThread;
		m_runSync = runSync;
		m_proxyId = proxyId;
	}
	
	@Override
	public void run()
	{	
		try
		{
			doWork();
		}
		catch(PssInternalException e)
		{
			m_logger.log(Level.WARNING, "1002300", "cache sync failed", null, e);
		}
	}
	
	private void doWork() throws PssInternalException
	{
		// workers with the same parameters share one action
		String key = m_mainThread + " " + m_runSync + " " + m_proxyId;
		
		// For example, main thread true, sync false and proxy 7 give the key "true false 7". A
		// null proxy appears as "null" in the key.
		RolesSyncAction action = getSyncAction(key); 
		
		if(!action.startWork()) 
			return; 
		
		try
		{
			doSyncAndClear();
		}
		finally
		{
			action.finishWork(); 
		}		
	}

	/**
	 * Synchronized so that two workers with the same key cannot each create their own action.
	 */
	private static synchronized RolesSyncAction getSyncAction(String key)
	{
		RolesSyncAction action = m_actions.get(key);
		if(action == null)
		{
			action = new RolesSyncAction();
			m_actions.put(key, action);
		}
		return action;
	}

	/**
	 * With runSync and no proxy id, all proxies are synced; with a proxy id, only that proxy is.
	 * The clear-cache request is sent whether or not a sync ran.
	 */
	private void doSyncAndClear() throws PssInternalException
	{
		MainThread.setMainThread(m_mainThread);
		
		if(m_runSync)
		{
			if(m_proxyId == null)
			{
				SyncProxy.syncToAllProxies(false,true,true);
			}
			else
			{
				SyncProxy.syncToProxy(m_proxyId, true, true, false, false, false);
			}			
		}
		CacheManager.clearCacheInProxies(m_proxyId);
		
	}
	
}
