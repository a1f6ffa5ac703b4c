package com.sydalia.autodiscovery.session;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This factory creates connections to servers, according to their hostName
 *
 * It first lookups in a connection pool (ADTransportSessionPool) of currently open and logged connections. 
 * If such one is found, that connection is re-used. 
 * Otherwise, a new session is created (an I3Listener session if the host has a listener, 
 * an Infra based session otherwise) and logged in.
 */
public class ADTransportSessionFactory {

	/**
	 * @param serverId - the id of the server
	 * @param hostName - key for the connections map 
	 */
	public static ADTransportSession createADTransportSession(Integer serverId, String hostName) throws ADException {
		// The pool publishes connection events and either reuses a pooled session or creates one
		// and logs it in.
		return ADTransportSessionPool.getInstance().getSession(serverId, hostName);
	}

	/**
	 * @param hostName - key for the connections map 
	 * @return a new created ADTransportSession
	 * @throws PssInternalException - in case the table DBServer cannot be loaded.
	 * @throws ADException - in case the ADTransportSessionPool failed to lookup or create a session.
	 */
	public static ADTransportSession createADTransportSession(String hostName) throws PssInternalException, ADException {
		// Checked first because the DB lookup and the login that may follow must not run on the
		// main thread.
		MainThread.verifyNotMainThread(); 
		DbServer dbServer = DbServer.loadByNameGlobal(hostName, false, true);

		// The DbServer id picks the session type in the pool; the host name remains the pool key.
		return createADTransportSession(dbServer.getId(), hostName);
	}

	public static void shutDown() {
		ADTransportSessionPool.getInstance().shutdown();
	}
}
