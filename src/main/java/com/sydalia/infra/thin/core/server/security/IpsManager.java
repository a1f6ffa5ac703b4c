/*
 * Enforces per-IP connection and timeout limits for the thin server and blocks IPs that exceed
 * them. The instance is built from the blocked-IP table once PMDB is ready, and holds the blocked
 * set plus per-IP limit overrides. checkIp counts connections per IP until reset clears the
 * counts, and reportTimeout keeps a sliding window of timeout times per IP. New blocks go into the
 * in-memory set, are persisted through DbBlockedIps and are reported to AuditLog.
 */
package com.sydalia.infra.thin.core.server.security;

import com.sydalia.infra.db.DbBlockedIps;
import com.sydalia.infra.db.manage.PmdbManager;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;

public class IpsManager {
	private static volatile IpsManager m_instance;
	
	/**
	 * If PMDB is not ready, m_instance is left as it was, which is null on the first call, so
	 * getInstance callers must handle null.
	 */
	public static void init() throws PssInternalException {
		if (!PmdbManager.getInstance().isReady()) {
			return;
		}
		
		m_instance = new IpsManager();
	}

	public static IpsManager getInstance() throws PssInternalException {
		return m_instance;
	}
	
	private boolean m_enabled;
	private HashSet<String> m_blocked;
	private HashMap<String, Integer> m_specificConnections;
	private HashMap<String, Integer> m_specificTimeouts;
	
	private HashMap<String, Integer> m_lastConnections;
	private HashMap<String, Timeouts> m_lastTimeouts;

	/**
	 * Rows marked blocked go only into the blocked set, and their limits are not read. Every other
	 * row supplies per-IP socket and timeout limits that override the global settings.
	 */
	public IpsManager() throws PssInternalException {
		m_enabled = ThinRegistrySettings.getInstance().getSettingBoolean("security-enabled");
		
		m_blocked = new HashSet<String>();
		m_specificConnections = new HashMap<String, Integer>();
		m_specificTimeouts = new HashMap<String, Integer>();
		
		m_lastConnections = new HashMap<String, Integer>();
		m_lastTimeouts = new HashMap<String, Timeouts>();
		
		String cachePath = "./infra/backup/blocked_ips_cache.xml";
		I3DbQuery query = DbBlockedIps.getAll(cachePath);
		
		while (query.skipToNextRow()) {
			String ip = query.getCurrentRowColumnValue("IP");
			boolean blocked = query.getCurrentRowColumnValueAsBoolean("BLOCKED");
			
			if (blocked) {
				m_blocked.add(ip);
				continue;
			}
			
			// specific limit
			int sockets = query.getCurrentRowColumnValueAsInteger("SOCKETS");
			m_specificConnections.put(ip, sockets);
			
			int timeouts = query.getCurrentRowColumnValueAsInteger("TIMEOUTS");
			m_specificTimeouts.put(ip, timeouts);
		}
	}

	/**
	 * When security is disabled, nothing is counted or blocked. Each call counts one connection,
	 * so with 5 allowed the sixth call in the same slice blocks the IP and throws. A per-IP
	 * SOCKETS value replaces the global setting.
	 */
	public void checkIp(String ip) throws PssInternalException {
		if (m_enabled == false) {
			return;
		}
		
		if (m_blocked.contains(ip)) {
			throw new InfraException(null, "ip " + ip + " is already blocked");
		}
		
		int count = updateIpCount(ip);
		int allowed = ThinRegistrySettings.getInstance().getSettingInt("ip-sockets-allowed-per-slice");
		
		Integer specific = m_specificConnections.get(ip);
		if (specific != null) {
			allowed = specific;
		}
		
		if (count > allowed) {
			addIpToBlocked(ip);
			AuditLog.getInstance().reportBlock(ip, "too many connections");
			throw new InfraException(null, "ip " + ip + " is blocked now");
		}
	}

	/**
	 * Several threads may block the same IP at once. The lock serializes the set swap and the
	 * database check, and checkIp reads m_blocked without taking this lock.
	 */
	private synchronized void addIpToBlocked(String ip) throws PssInternalException {
		// HashSet is tread save for read, thus creating a copy
		HashSet<String> blockedNew = new HashSet<String>();
		blockedNew.addAll(m_blocked);
		blockedNew.add(ip);
		m_blocked = blockedNew;
		
		// avoid saving the same ip more than once
		if (!DbBlockedIps.contains(ip)) {
			DbBlockedIps.addBlocked(ip);
		}
	}

	/**
	 * Returns the count after incrementing, so the first connection from an IP yields 1. Counts
	 * only grow until reset replaces the map.
	 */
	private synchronized int updateIpCount(String ip) {
		Integer count = m_lastConnections.get(ip);
		if (count == null) {
			count = 0;
		}
		count++;
		
		m_lastConnections.put(ip, count);
		
		return count;
	}

	/**
	 * Starts a new slice by clearing only the connection counts. Timeout history and blocked IPs
	 * are kept.
	 */
	public synchronized void reset() throws PssInternalException {
		m_lastConnections = new HashMap<String, Integer>();
	}

	
	public void reportTimeout(String ip) throws PssInternalException {
		if (m_enabled == false) {
			return;
		}
		
		ThinRegistrySettings settings = ThinRegistrySettings.getInstance();
		
		int max = settings.getSettingInt("timeouts-max");
		
		Integer specific = m_specificTimeouts.get(ip);
		if (specific != null) {
			max = specific;
		}
		
		int historySeconds = settings.getSettingInt("timeouts-history-seconds");
		long historyMillis = historySeconds * 1000;
		
		// With a history of 60 seconds, only timeouts from the last 60000 ms count toward the
		// limit.
		long fromTime = System.currentTimeMillis() - historyMillis;
		
		boolean block = updateTimeoutAndCheckBlock(ip, fromTime, max);
		
		// Unlike checkIp, no exception is thrown here. The IP is rejected by later checkIp calls
		// once it is in the blocked set.
		if (block) {
			addIpToBlocked(ip);
			AuditLog.getInstance().reportBlock(ip, "too many timeouts");
		}
	}


	/**
	 * A timeout history is created on the IP's first timeout. Entries in m_lastTimeouts are never
	 * removed.
	 */
	private synchronized boolean updateTimeoutAndCheckBlock(String ip, long fromTime, int max) {
		Timeouts timeouts = m_lastTimeouts.get(ip);
		
		if (timeouts == null) {
			timeouts = new Timeouts();
			m_lastTimeouts.put(ip, timeouts);
		}

		return timeouts.updateAndCheckBlock(fromTime, max);
	}
}
