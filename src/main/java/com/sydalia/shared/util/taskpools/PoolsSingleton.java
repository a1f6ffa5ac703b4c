/*
 * Keeps one task pool per product code and registry entry, created lazily and shared by every
 * caller through a process-wide instance.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class PoolsSingleton {
		
	private static volatile PoolsSingleton m_instance = null;
	private HashMap<String, TaskPoolInterface> m_pools = new HashMap<String, TaskPoolInterface>();
	
    public static synchronized PoolsSingleton getInstance() {
		if (m_instance == null) {
			m_instance = new PoolsSingleton();
		}
		return m_instance;
	}
	
	private PoolsSingleton() {
	}
	
	/**
	 * Synchronized so that a key is loaded and started only once. Later calls return the already
	 * started pool.
	 */
	public synchronized TaskPoolInterface getPool(String productCode, String registryEntry) throws PssInternalException {
		String key = productCode + "_" + registryEntry;
		TaskPoolInterface pool = m_pools.get(key);
		if (pool == null) {
			TaskPoolFactory factory = new TaskPoolFactory(productCode);
			pool = factory.loadFromRegistry(registryEntry);
			pool.start();
			m_pools.put(key, pool);
		}
		return pool;		
	}
	
}
