package com.sydalia.infra.agents.core;

import com.sydalia.shared.exception.PssInternalException;

public class CachedAgents {

	private static volatile Agents m_agents = null;
	public static volatile long m_lastLoad;

	public synchronized static Agents getAllAgents() throws PssInternalException {
		// check timed expiry of cache every time method is called
		long currentTime = System.currentTimeMillis();
		// A cache older than 60,000 ms is reloaded. While m_lastLoad is 0 the first call loads
		// anyway, because m_agents is null.
		if (currentTime - m_lastLoad > 1 * 60 * 1000) {
			m_agents = null;
		}
		
		if (m_agents == null) {
			Agents agents = new Agents();
			agents.loadAll();
			m_agents = agents ; 
			
			// set the cache loading last timestamp
			m_lastLoad = System.currentTimeMillis();
		}
		return m_agents;
	}

	public synchronized static void clearCache() {
		// m_lastLoad is left as is. The next call still reloads because m_agents is null.
		m_agents=null;
	}

}
