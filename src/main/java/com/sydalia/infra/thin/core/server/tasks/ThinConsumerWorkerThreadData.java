/*
 * Per-thread cache of consumer worker instances, keyed by thread ID in a static map. Each new
 * holder reflectively creates one instance of each of four worker classes, so every pool thread
 * uses its own set of instances. A class that fails to load leaves its field null, and getWorker
 * then throws for that type.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.thin.InterfaceConsumerWorker;

import java.util.HashMap;

public class ThinConsumerWorkerThreadData {
	/**
	 * Entries are added on a thread's first getWorker call. Access goes through the synchronized
	 * getWorkerThreadData.
	 */
	private static volatile HashMap<Long,ThinConsumerWorkerThreadData> m_threads = new HashMap<Long,ThinConsumerWorkerThreadData>();
	
	/**
	 * Field initializers run on each construction, so every holder creates its own four workers.
	 */
	private InterfaceConsumerWorker m_test = createWorker(ConsumeWorkTester.class.getName());
	private InterfaceConsumerWorker m_j2ee = createWorker("com.sydalia.javaperf.j2c.plugin.status.J2eeConsumer");
	private InterfaceConsumerWorker m_smartlink = createWorker("com.sydalia.insight.shared.stc.SmartlinkJRConsumer");
	private InterfaceConsumerWorker m_oracle = createWorker("com.sydalia.db.trial.collector.receiver.CollectorReceiver");

	
	/**
	 * Catches Throwable and returns null, so one unavailable class does not stop the holder or the
	 * other workers from being created.
	 */
	private InterfaceConsumerWorker createWorker(String className) {
		try {
			ThinServerLogger.getLogger().fine("creating new instance for class " + className);
			return (InterfaceConsumerWorker) new EnhancedClass<Object>(className).newInstance();
		} catch (Throwable e) {
			ThinServerLogger.getLogger().warning("1000035", "consume init failed", null, e);
			return null;
		}
		
	}
	
	/**
	 * The worker is looked up by the calling thread's ID. A type that maps to a worker that failed
	 * creation results in an InfraException.
	 */
	public static InterfaceConsumerWorker getWorker(String type) throws PssInternalException {
		Long key = Thread.currentThread().getId();
		ThinConsumerWorkerThreadData data = getWorkerThreadData(key);
		InterfaceConsumerWorker worker = data.getWorkerLocalThread(type);
		if (worker == null) {
			throw new InfraException(null, "worker for type " + type + " is null");
		}
		return worker;
	}

	/**
	 * Static synchronized, so two lookups for the same key cannot both create a holder.
	 */
	private synchronized static ThinConsumerWorkerThreadData getWorkerThreadData(Long key) {
		ThinConsumerWorkerThreadData data = m_threads.get(key);
		if (data == null) {
			data = new ThinConsumerWorkerThreadData();
			m_threads.put(key, data);
		}
		return data;
	}
	
	/**
	 * Maps "data-jr", "data-smartlink", "data-or" and "data-test" to their fields. Any other type
	 * throws.
	 */
	private InterfaceConsumerWorker getWorkerLocalThread(String type) throws PssInternalException {
		if (type.equals("data-jr")) {
			return m_j2ee;
		}
		if (type.equals("data-smartlink")) {
			return m_smartlink;
		}
		if (type.equals("data-or")) {
			return m_oracle;
		}
		if (type.equals("data-test")) {
			return m_test;
		}
		throw new InfraException(null, "invalid data type " + type);
	}

	
}
