/*
 * Thread that copies the creator's main-thread flag onto itself, false by default, and then
 * reloads the caches through CacheManager.loadCache.
 */
package com.sydalia.infra.roles.core;

import com.sydalia.infra.main.core.threads.MainThread;

public class CacheManagerLoadWorker extends Thread implements Runnable
{
	private boolean m_mainThread;
	
	public CacheManagerLoadWorker(boolean mainThread)
	{
		m_mainThread = mainThread;
	}
	
	public CacheManagerLoadWorker()
	{
		m_mainThread = false;
	}
	
	@Override
	public void run()
	{	
		MainThread.setMainThread( m_mainThread );
		CacheManager.loadCache(); 	
	}
	
}
