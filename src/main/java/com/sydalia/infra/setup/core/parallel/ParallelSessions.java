/*
 * Process-wide singleton list of parallel sessions. update is synchronized; it walks the sessions,
 * drops expired ones, and lets each either take the request as its own or check it for collisions.
 * A request that matches no session and carries a process starts a new session.
 */
package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

public class ParallelSessions {
	private static ParallelSessions m_instance = null;
	private LinkedList<ParallelSession> m_sessions = new LinkedList<ParallelSession>();
	private ParallelSessions() {
	}
	public synchronized static ParallelSessions getInstance() throws PssInternalException {
		if (m_instance == null) {
			m_instance = new ParallelSessions();
		}
		return m_instance;
	}
	/**
	 * A collision thrown by any session ends the call: the full state and the request are attached
	 * to the exception's log, the request is not recorded, and sessions after that one are not
	 * checked for expiry.
	 */
	public synchronized void update(ParallelRequest newRequest) throws PssInternalException {
		boolean match = false;
		Iterator<ParallelSession> informations = m_sessions.iterator();
		while(informations.hasNext()) {
			ParallelSession existing = informations.next();
			if (existing.isExpired()) {
				informations.remove();
				continue;
			}
			try {
				if (existing.update(newRequest)) {
					match = true;
				}
			}
			catch (PssInternalException e) {
				e.addLogAdditionalParameter(toString());
				e.addLogAdditionalParameter(newRequest.toString());
				SetupLogger.getLogger().fine("parallel status after error " + toString());
				throw e;
			}
		}
		if (match == false && newRequest.getSetupProcess() != null) {
			m_sessions.add(new ParallelSession(newRequest));
		}
		SetupLogger.getLogger().fine("parallel status " + toString());
	}
	public String toString() {
		String result = "existing sessions:\n";
		for (ParallelSession session : m_sessions) {
			result += session + "\n\n";
		}
		return result;
	}
	/**
	 * Searches every held session, including expired ones not yet dropped, and throws instead of
	 * returning null when the id is not found.
	 */
	public synchronized ParallelSession getSession(String sessionId) throws InfraException {
		for (ParallelSession session : m_sessions) {
			if (session.getSessionId().equals(sessionId)) {
				return session;
			}
		}
		throw new InfraException(null, "session " + sessionId + " not found");
	}
}
