package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.sts.StsLogger;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

/**
 * One pull cycle for a server: one worker per correlation queue in a shared pool, then wait for
 * all of them.
 */
public class CorrelationServerPullTask implements Runnable {
	private static volatile TaskPoolInterface m_pool = null;
	private static volatile Boolean m_isRunning = false;
	private static volatile Object m_monitor = new Object();
	private static volatile Boolean m_shutdown = false;
	private static int m_runningCount = 0;
	private String m_serverName;

	public CorrelationServerPullTask(String serverName) {
		super();
		m_serverName = serverName;
	}

	@Override
	public void run() {
		try {
			doWork();
		} catch (Throwable e) {
			StsLogger.getLoader().log(Level.WARNING, "1001339", e);
		}
	}

	private void doWork() throws PssInternalException {
		// don't try to do work if we're done
		if (m_shutdown) {
			return;
		}

		// Marked running before the work starts so finishWork knows to wait. The finally block
		// clears it and wakes waiters once the last running cycle ends, even on failure.
		synchronized (m_monitor) {
			m_runningCount++;
			m_isRunning = true;
		}

		try {
			initPool();

			int correlationQueuesNumber = StsRegistrySettings.getInstance().getSettingInt("correlation-data-queue-parallelism-factor");

			for (int queueIndex = 0; queueIndex < correlationQueuesNumber; queueIndex++) {
				CorrelationServerPullTaskWorker worker = new CorrelationServerPullTaskWorker(m_serverName, queueIndex);
				m_pool.addTask(worker);
			}

			m_pool.waitUntilAllComplete(false);
		}
		finally {
			synchronized (m_monitor) {
				if (--m_runningCount == 0) {
					m_isRunning = false;
					m_monitor.notifyAll();
				}
			}
		}
	}

	private void initPool() throws PssInternalException {
		// The pool is created once, lazily, and shared by all tasks. It is published only after it
		// has started.
		synchronized (CorrelationServerPullTask.class) {
		if (m_pool == null) {
			TaskPoolInterface pool = new TaskPoolFactory(RegisteredProductInfrastructure.PRODUCT_CODE.getCode()).loadFromRegistry("sts-correlation-pull");
			pool.setHandleThreadName(false);
			pool.start();
			m_pool = pool;
		}
		}

	}

	/**
	 * Stops new cycles and waits up to shutdown-wait-timeout for a running cycle to signal. An
	 * interruption ends the wait without a log and keeps the thread's interrupt status.
	 */
	public static void finishWork() {
		m_shutdown = true;

		synchronized (m_monitor) {
			// if we're done, return
			if (!m_isRunning) {
				return;
			}

			// otherwise wait for the thread to finish
			try {
				m_monitor.wait(StsRegistrySettings.getInstance().getSettingLong("shutdown-wait-timeout"));
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			catch (Exception e) {
				StsLogger.getLoader().log(Level.WARNING, "1001316", "failed waiting for threads", null, e);
			}
		}
	}

	/**
	 * Lets doWork run again after finishWork.
	 */
	public static void restartPull() {
		m_shutdown = false;
	}
}
