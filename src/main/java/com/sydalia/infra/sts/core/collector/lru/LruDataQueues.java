package com.sydalia.infra.sts.core.collector.lru;

import com.sydalia.shared.util.sts.StsLogger;

import java.util.LinkedList;

/**
 * Creates the LRU queues of the dictionary tables and expires their nodes: a daemon thread cleans
 * every queue of the nodes older than that queue's expiration, at intervals of the shortest
 * expiration (at least one second).
 */
public class LruDataQueues {
	private static final long MIN_CLEAN_INTERVAL = 1000;

	private static LinkedList<LruDataQueues> m_queues = new LinkedList<LruDataQueues>();
	private static Thread m_cleaner = null;

	private LruDataQueue m_queue;
	private long m_nodeExpiration;

	private LruDataQueues(LruDataQueue queue, long nodeExpiration) {
		m_queue = queue;
		m_nodeExpiration = nodeExpiration;
	}

	/**
	 * A new queue of the given size whose nodes expire after nodeExpiration milliseconds.
	 */
	public static synchronized LruDataQueue getQueue(int maxSizeMb, long nodeExpiration) {
		LruDataQueue queue = new LruDataQueue(maxSizeMb);
		m_queues.add(new LruDataQueues(queue, nodeExpiration));

		if (m_cleaner == null) {
			m_cleaner = new Thread(new Runnable() {
				public void run() {
					cleanLoop();
				}
			}, "LruDataQueues cleaner");
			m_cleaner.setDaemon(true);
			m_cleaner.start();
		}

		return queue;
	}

	/**
	 * Removes the expired nodes of every queue.
	 */
	public static synchronized void cleanAll() {
		for (LruDataQueues entry : m_queues) {
			entry.m_queue.clean(entry.m_nodeExpiration);
		}
	}

	private static synchronized long getCleanInterval() {
		long interval = Long.MAX_VALUE;
		for (LruDataQueues entry : m_queues) {
			interval = Math.min(interval, entry.m_nodeExpiration);
		}
		return Math.max(interval, MIN_CLEAN_INTERVAL);
	}

	private static void cleanLoop() {
		while (true) {
			try {
				Thread.sleep(getCleanInterval());
				cleanAll();
			}
			catch (Throwable e) {
				StsLogger.getQueue().fine("lru queues clean failed", e);
			}
		}
	}
}
