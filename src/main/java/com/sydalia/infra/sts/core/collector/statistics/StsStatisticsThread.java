/*
 * Runs an endless loop that dumps either queue or client statistics at wall-clock boundaries of
 * the configured interval. The fields are static, so every instance reads the mode and schedule
 * set by the most recently constructed one.
 */
package com.sydalia.infra.sts.core.collector.statistics;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

public class StsStatisticsThread extends Thread {
	private static long m_nextDumpTime = 0;
	private static boolean m_isQueue = false;

	public StsStatisticsThread(boolean isQueue) {
		m_isQueue = isQueue;
		m_nextDumpTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		try {
			if (m_isQueue) {
				setName("STS Q statistics");
			} else {
				setName("STS client statistics");
			}

			while (true) {
				if (System.currentTimeMillis() >= m_nextDumpTime) {
					// A failed dump is only logged, so the next dump is still scheduled.
					try {
						doWork();
					} catch (Exception e) {
						StsLogger.getCollector().warning("1001332", e);
					}

					// Rounds the current time down to a multiple of the interval and adds one
					// interval: with 600000 ms, time 1000123456 gives a next dump at 1000200000.
					m_nextDumpTime = System.currentTimeMillis() / StsStatisticsReporter.getWaitBetweenDumps() * StsStatisticsReporter.getWaitBetweenDumps();
					m_nextDumpTime += StsStatisticsReporter.getWaitBetweenDumps();

				}

				long waitTime = Math.max(0, m_nextDumpTime - System.currentTimeMillis());
				Thread.sleep(waitTime);
			}
		} catch (Throwable e) {
			StsLogger.getCollector().warning("1001332", e);
		}
	}

	private void doWork() throws PssInternalException {
		if (m_isQueue) {
			StsQueueStatisticsReporter.dumpStatistics();
		} else {
			StsStatisticsReporter.dumpStatistics();
		}
	}
}
