/*
 * Consumer side of the thin server. startIfRequired decides whether the local server is a consumer
 * and creates the shared worker TaskPool. It then starts one daemon ThinConsumerThread per target
 * SSL server. Each thread loops: it waits while the pool holds too many unfinished tasks, requests
 * a package from its server, and queues a ThinConsumerWorker for it. m_workers is static and
 * shared by all consumer threads, and it is assigned before any thread starts.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.infra.ba.ListenerCache;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.infra.thin.core.server.ThinConsumer;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.LinkedList;

public class ThinConsumerThread implements Runnable {

	/**
	 * Set once in startIfRequired and read by every consumer thread's throttle and enqueue.
	 */
	private static TaskPool m_workers;
	private DbServer m_server;
	
	public ThinConsumerThread(DbServer server) {
		m_server = server;
	}

	public static void startIfRequired() throws PssInternalException {
		DbServer localServer = null;
		String cacheName = "is-consumer";
		boolean isConsumer;
		// On success, the consumer flag is cached. If the configuration lookup fails, localServer
		// stays null and the flag comes from the cache, which also sends startConsumersThreads
		// down the cache path.
		try {
			localServer = new SiteConfigParms().getLocalDbServer();
			isConsumer = localServer.getConsumer();
			ListenerCache.getInstance().setParameter(cacheName, isConsumer);
		} catch (Exception e) {
			isConsumer = ListenerCache.getInstance().getParameterAsBoolean(cacheName, e);
		}
		if (!isConsumer) {
			return;
		}
		ThinServerLogger.getLogger().info("1000036", "workers starting", (Object[]) null, (Throwable) null);
		int threads = ThinRegistrySettings.getInstance().getSettingInt("consumer-threads");
		// Minimum and maximum pool size are both the consumer-threads setting.
		m_workers = new TaskPool(new TaskPoolSettings("consume", threads, threads, 0));
		m_workers.start();

		startConsumersThreads(localServer);
	}
	private static void startConsumersThreads(DbServer localServer) throws PssInternalException {
		if (localServer == null) {
			startConsumenrThreadsFromCache();
		} else {
			startConsumerThreadsFromDb(localServer);
		}

	}

	/**
	 * Server IDs are stored as strings. Integer.parseInt throws NumberFormatException on a bad
	 * entry, which ends the startup loop.
	 */
	private static void startConsumenrThreadsFromCache() throws PssInternalException {
		for (String sslServerId: ListenerCache.getInstance().getSslServers()) {
			DbServer server = new DbServer(Integer.parseInt(sslServerId), false);
			startConsumerThread(server);
		}
	}

	private static void startConsumerThreadsFromDb(DbServer localServer) throws PssInternalException {
		LinkedList<Integer> sslTargetServers = new LinkedList<Integer>();
		// Without an explicit consume target, every SSL server under the local proxy gets a
		// thread. Otherwise only the named server does.
		if (localServer.getConsumeTarget() == null) {
			DbServers sslServers = DbServers.loadByProxy(localServer.getProxy(), true, false).filterBySsl(true);
			for (DbServer server: sslServers) {
				sslTargetServers.add(server.getId());				
				startConsumerThread(server);
			}
		} else {
			DbServer server = DbServer.loadByProxyAndName(localServer.getProxy(), localServer.getConsumeTarget(), false, true);
			sslTargetServers.add(server.getId());				
			startConsumerThread(server);
		}

		// Saves the target IDs that startConsumenrThreadsFromCache reads when the configuration
		// lookup fails.
		ListenerCache.getInstance().setSslServers(sslTargetServers);
	}

	private static void startConsumerThread(DbServer server) {
		Thread thread = new Thread(new ThinConsumerThread(server));
		// Daemon threads do not keep the JVM alive on their own.
		thread.setDaemon(true);
		thread.start();
	}
	
	@Override
	public void run() {
		consumeLoop();
	}
	
	private void consumeLoop() {
		// The outer loop resumes consuming after any Throwable is logged, so one failed request
		// does not end the thread.
		while(true) {
			try {
				while (true) {
					consume();				
				}
			} catch (Throwable e) {
				ThinServerLogger.getLogger().warning("1000034", "consume failed", null, e);
			}
		}
	}
	
	private void consume() throws PssInternalException {
		checkIfCanConsume();
		ThinConsumer consumer = new ThinConsumer();
		// A null package means no data was returned. consume then returns and the loop asks again.
		ThinPackage data = consumer.sendRequestForData(10000, m_server);
		if (data == null) {
			return;
		}

		m_workers.addTask(new ThinConsumerWorker(data));
	}

	/**
	 * Throttle: returns at once while the unfinished task count is below
	 * max-consume-queue-elements. For example, with a limit of 50 and 50 unfinished tasks, it logs
	 * and waits. The 1000 ms wait timeout re-checks the count each second even without a notify,
	 * and interrupts are ignored.
	 */
	private void checkIfCanConsume() throws PssInternalException {
		int maxConsumers = ThinRegistrySettings.getInstance().getSettingInt("max-consume-queue-elements");
		int currentNumberOfConsumers = m_workers.getNumberunFinishedThreads();
		if (currentNumberOfConsumers < maxConsumers) {
			return;
		}
		ThinServerLogger.getLogger().warning("1000038", "waiting before consuming", new Object[]{currentNumberOfConsumers, maxConsumers});
		// block until the worker pool has drained below the limit
		while (m_workers.getNumberunFinishedThreads() >= maxConsumers) {
			try {
				synchronized (m_workers) {
					m_workers.wait(1000);
				}
			} catch (InterruptedException e) {}
		}
	}

}
