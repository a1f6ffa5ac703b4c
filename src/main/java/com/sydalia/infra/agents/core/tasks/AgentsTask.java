/*
 * Base for scheduled agent tasks. run asks MainThread whether this scheduled task should proceed
 * and returns quietly if not; otherwise it runs doWork between start and done log lines.
 * Exceptions are logged as warnings and never leave run.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

public abstract class AgentsTask implements Runnable {

	protected abstract String getName();

	public abstract void doWork() throws PssInternalException;

	public void run() {
		try {
			if (!MainThread.handleMainScheduledTask())
				return;
			AgentsLogger.getLogger().fine("agents task " + getName() + " starting");
			doWork();
			AgentsLogger.getLogger().fine("agents task " + getName() + " done");
		} catch (Exception e) {
			AgentsLogger.getLogger().log(Level.WARNING, "1001603", null, e);
		}
	}

}
