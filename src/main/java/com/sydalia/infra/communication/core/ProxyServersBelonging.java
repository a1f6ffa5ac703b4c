/*
 * Keeps one lazily created, process-wide map from a "server-port" key to a proxy id, which is
 * stored as a string. getInstance creates the instance on first use. addProxyIdByServerAndPort
 * registers an entry and getProxyIdByServerAndPort reads it back. reset discards the instance, so
 * the next getInstance starts with an empty map.
 */
package com.sydalia.infra.communication.core;

import com.sydalia.shared.exception.PssInternalException;

import java.util.Hashtable;

/**
 * this class maintains in memory translation of server/port to proxy id
 */
public final class ProxyServersBelonging {
    private static ProxyServersBelonging m_instance = null;

    private Hashtable<String, String> m_proxyServersBelonging = new Hashtable<>();

    private ProxyServersBelonging() throws PssInternalException {
    }

    public static synchronized ProxyServersBelonging getInstance() throws PssInternalException {
        if (m_instance == null) {
            m_instance = new ProxyServersBelonging();
        }
        return m_instance;
    }

    public static synchronized void reset() throws PssInternalException {
        m_instance = null;
    }

    public Integer getProxyIdByServerAndPort(String server, int port) {
        // The key joins host and port with a dash, for example "db1-5432".
        final String proxyId = m_proxyServersBelonging.get(server + "-" + port);
        // Returns null when the pair was never registered.
        return proxyId == null ? null : Integer.parseInt(proxyId);
    }

    public void addProxyIdByServerAndPort(Integer proxyId, String server, Integer port) {
        // If any argument is null, the call returns without changing the map.
        if (proxyId == null || port == null || server == null) {
            return;
        }
        m_proxyServersBelonging.remove(server + "-" + port);
        m_proxyServersBelonging.put(server + "-" + port, String.valueOf(proxyId));
    }
}
