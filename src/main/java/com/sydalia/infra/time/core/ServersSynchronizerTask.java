/*
 * Runs one time-synchronization pass from the main thread. It reads five settings from the
 * registry, then builds a ServerTimeDetails for each server that the controller allows to run
 * "CommonTime", each measured against the main installed server. It sends requests to all of those
 * servers in parallel through a bounded pool for a configured number of rounds, sleeping between
 * rounds. It then waits until the clock is clear of a bounds multiple, asks each server's details
 * to apply its results, and logs all result messages together. The fields hold per-run state: init
 * and getServers must fill them, in that order, before the rounds and the update read them.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.HashSet;

/***************************************************************************************************/
/***************************************************************************************************/
public class ServersSynchronizerTask implements Runnable
{
	//===================================================================================================
	// attributes
	//===================================================================================================
	private HashSet<ServerTimeDetails> m_servers = new HashSet<ServerTimeDetails>();
	/**
	 * Number of request rounds. With zero or a negative value no requests are sent, but
	 * updateResults still runs.
	 */
	private int m_loopsAmount;
	private int m_loopsDelay;
	private int m_poolSize;
	/**
	 * Period whose multiples are the boundaries that waitUntilBoundsSpace stays away from. It is
	 * used as a divisor, so it must not be zero.
	 */
	private long m_bounds;
	/**
	 * Width of the guard zone before and after each boundary. The wait can only end if twice this
	 * value is no more than m_bounds.
	 */
	private long m_boundsSpace;
	
	
	//===================================================================================================
	// methods
	//===================================================================================================
	
	//===========================================================================
	// run 
	//===========================================================================
	@Override
	public void run()
	{
		// Any exception is logged as a warning and not rethrown, so a failed pass does not escape
		// run.
		try
		{
			// 
			// only allow me to run in main
			//
			if(!MainThread.handleMainScheduledTask())
				return;
			
			//
			// run
			//
			runInMain();
			
			return;
		}
		catch(Exception e)
		{
			CommonTimeLogger.logWarning(1001001, e.getMessage(), e, null);
		}
	}
	
	//===========================================================================
	// runInMain
	//===========================================================================
	public void runInMain() throws PssInternalException
	{
		//
		// init
		//
		init();
		
		//
		// load servers
		//
		getServers();
		
		//
		// do loops - send request to all servers
		//
		for(int time = 0; time < m_loopsAmount; ++time)
		{
			//
			// run
			//
			sendRequestsToServers();
			
			//
			// sleep
			//
			EnhancedTime.sleep(m_loopsDelay);
		}
		
		//
		// update results
		//
		updateResults();
		
		return;
	}
	
	//===========================================================================
	// init
	//===========================================================================
	private void init() throws PssInternalException
	{
		// All five settings are read again on every pass, so registry changes take effect on the
		// next run.
		String path = "/registry/products/infrastructure/clock/settings/";
		
		m_loopsAmount = QuickRegistry.getValueInt(path + "loops-amount");
		m_loopsDelay = QuickRegistry.getValueInt(path + "delay-between-loops");
		m_poolSize = QuickRegistry.getValueInt(path + "pool-size");
		m_bounds = QuickRegistry.getValueLong(path + "bounds-for-update");
		m_boundsSpace = QuickRegistry.getValueLong(path + "bounds-space");
	}
	
	//===========================================================================
	// getServers
	//===========================================================================
	private void getServers() throws PssInternalException
	{
		//
		// get main
		//
		DbServer mainServer = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();
		// The same set is reused across passes, so clearing it drops servers that were removed or
		// are no longer permitted.
		m_servers.clear();
		
		//
		// load servers
		//
		for(DbServer eachServer : DbServers.loadAll(true, false))
		{
			//
			// check the server may run the task
			//
			if(isServerOk(eachServer.getId()))
				m_servers.add(new ServerTimeDetails(eachServer, mainServer));
		}
		
		return;
	}
	
	//===========================================================================
	// isServerOk
	//===========================================================================
	private boolean isServerOk(int serverId) throws PssInternalException
	{
		//
		// run
		//
		TaskParameters taskParameters = new TaskParameters();
		// The parameters name only this server, so permission is decided separately for each
		// server.
		taskParameters.addServer(serverId);
		
		// The task name asked about is "CommonTime". A false result leaves the server out of every
		// round of this pass.
		boolean runResult = Controller.getInstance().canRun("CommonTime", taskParameters);
		
		//
		// check
		//
		return runResult;
	}
	
	//===========================================================================
	// updateResults
	//===========================================================================
	private void updateResults() throws PssInternalException
	{
		//
		// wait
		//
		waitUntilBoundsSpace();
		
		//
		// send results to all servers
		//
		String allMessage = "";
		
		// HashSet iteration order is unspecified, so the order of messages in the logged text is
		// not fixed.
		for(ServerTimeDetails server : m_servers)
		{
			String updateResult = server.updateResults();
			// Results are appended with no separator between them. An empty server set logs an
			// empty string.
			allMessage += updateResult;
		}
		
		//
		// log all messages
		//
		CommonTimeLogger.logHistory(1001003, allMessage);
		
		//
		// done
		//
		return;
	}
	
	//===========================================================================
	// waitUntilBoundsSpace
	//===========================================================================
	private void waitUntilBoundsSpace() throws PssInternalException
	{
		// Loops until now is at least m_boundsSpace past the last boundary and at least
		// m_boundsSpace before the next one. For example, with bounds 60000 and space 5000, now
		// 123002000 sleeps 3000; now 123057000 sleeps 8000, landing 5000 past the next boundary.
		while(true)
		{
			//
			// get time
			//
			long now = I3Time.getTime();
			
			//
			// calculate 
			//
			long lastBound = now / m_bounds * m_bounds;
			// The boundary that comes after now. Integer division in the line above rounds now
			// down to a multiple of m_bounds.
			long nextBound = lastBound + m_bounds;
			
			long msFromLastBound = now - lastBound;
			
			// Too close after a boundary: sleep just long enough to reach the end of the guard
			// zone, then check again.
			if(msFromLastBound < m_boundsSpace)
			{
				EnhancedTime.sleep(m_boundsSpace - msFromLastBound);
				continue;
			}
			
			// Distance to the next boundary. The two distances always add up to m_bounds.
			long msToNextBound = nextBound - now;
			
			// Both guard distances are satisfied, so the update may proceed.
			if(msToNextBound >= m_boundsSpace)
				break;
			
			// Too close before a boundary: sleep across it and through the guard zone after it,
			// then recheck with the new time.
			EnhancedTime.sleep(m_boundsSpace + msToNextBound);
			continue;
		}
		
		return;
	}
	
	//===========================================================================
	// sendRequestsToServers
	//===========================================================================
	private void sendRequestsToServers() throws PssInternalException
	{
		//
		// init pool
		//
		RunnableListRunAndCheck pool = new RunnableListRunAndCheck(m_poolSize);
		
		
		//
		// add all servers
		//
		for(ServerTimeDetails server : m_servers)
		{
			// A new task is made every round, but it wraps the same per-server object, so every
			// round acts on that one ServerTimeDetails.
			ServerSynchronizerTask task = new ServerSynchronizerTask(server);
			// The pool is created with m_poolSize, which limits how the tasks run in parallel.
			pool.addItem(task);
		}
		
		//
		// run
		//
		pool.run(true, true);
		
		//
		// done
		//
		return;
	}
}
/***************************************************************************************************/
/***************************************************************************************************/
