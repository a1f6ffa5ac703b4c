/*
 * Runs as a JVM shutdown hook. It finishes the server pull work, backs up all data queues, shuts
 * down the database, stops auto-discovery and then announces the JVM down. A static flag makes the
 * sequence run once, however many callers reach it.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.autodiscovery.client.ADSessionFactory;
import com.sydalia.infra.db.manage.ShutdownDB;
import com.sydalia.infra.sts.core.collector.DataQueueFactory;
import com.sydalia.infra.sts.core.i3fp.ServersPullTask;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.JVMUtil;
import com.sydalia.shared.util.time.EnhancedTime;

public class I3FocalPointShut extends Thread
{
	/**
	 * Declared volatile because isI3fpShut reads it without the lock that shut holds.
	 */
	private static volatile boolean m_shutdownStarted = false;

	public void run()
	{
		System.out.println(new EnhancedTime().getTimeForTextMessage() + " Shutdown hook starting");
		shut();
		System.out.println(new EnhancedTime().getTimeForTextMessage() + " Shutdown hook done");
	}

	// runs the shutdown sequence only once
	public static synchronized void shut()
	{
		if(m_shutdownStarted)
			return;

		try
		{
			// The flag is set before any step, so a step that throws still counts as started, and
			// a later call does not repeat the sequence.
			m_shutdownStarted = true;

			ServersPullTask.finishWork();
			
			DataQueueFactory.backupAllQueues();

			// shutdown DB
			new ShutdownDB().run();
			
			// Stop Auto-Discovery
			stopAutoDiscovery();
		}
		catch(Throwable t)
		{
			// Any Throwable is caught here so the down announcement below still runs. Steps after
			// the failing one are skipped.
			PssInternalException.printMessageStackTrace(t);
		}

		// announce DOWN
		JVMUtil.announceJVMDown("i3 FocalPoint");
	}

	private static void stopAutoDiscovery()
	{
		try
		{
			ADSessionFactory.shutdownAD();
		}
		catch(Exception e)
		{
			// Failures are only printed, so a problem with auto-discovery does not stop the
			// shutdown.
			PssInternalException.printMessageStackTrace(e);
		}
	}

	public static boolean isI3fpShut()
	{
		return m_shutdownStarted;
	}

}
