package com.sydalia.shared.util.scheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the scheduler of a product code, one per code.
 */
public class SchedulerManager {
	private static Map<String, Scheduler> m_schedulers = new HashMap<String, Scheduler>();

	/**
	 * A scheduler already running for the code is returned as it is. The thread is a daemon, so it
	 * does not keep the JVM alive.
	 */
	public static synchronized Scheduler startScheduler(String productCode) {
		Scheduler scheduler = m_schedulers.get(productCode);
		if (scheduler != null && scheduler.isAlive()) {
			return scheduler;
		}
		scheduler = new Scheduler(productCode, true);
		m_schedulers.put(productCode, scheduler);
		scheduler.start();
		return scheduler;
	}
}
