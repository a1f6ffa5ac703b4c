/*
 * Tracks one client session: its last action, its last activity time and the setup processes
 * reported under it. update returns true for a request from this same session and refreshes that
 * state. For a request from another session it runs collision checks against each held process,
 * unless this session is in ACTION_ITEMS or the parallel-check setting is off. isExpired lets the
 * owning list drop sessions that have ended or stayed idle past a time limit.
 */
package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.LinkedList;

public class ParallelSession {
	private String m_sessionId;
	private String m_clientMachine;
	private ParallelAction m_action;
	private long m_lastActiveTime;
	private LinkedList<ParallelInformation> m_processes = new LinkedList<ParallelInformation>();
	public ParallelSession(ParallelRequest request) throws PssInternalException {
		m_sessionId = request.getSessionId();
		m_clientMachine = request.getClientMachine();
		// The request carries this session's own id, so it is always treated as identical and its
		// process, if any, becomes the first held one.
		update(request);
	}
	public boolean update(ParallelRequest newRequest) throws PssInternalException {
		if (updateIdentical(newRequest)) {
			return true;
		}
		// A session whose action is ACTION_ITEMS is never checked for collisions against other
		// sessions' requests.
		if (ParallelAction.ACTION_ITEMS.equals(m_action)) {
			return false;
		}
		if (SetupRegistrySettings.getInstance().getSettingBoolean("parallel-check")) {
			for (ParallelInformation existing : m_processes) {
				existing.checkCollision(newRequest, this);
			}
		}
		return false;
	}
	/**
	 * A request with a null action keeps the current action, and ACTION_ITEMS or SESSION_END, once
	 * set, is never replaced. Each held process that matches takes the request's parameters; a
	 * request process that matches none is appended.
	 */
	private boolean updateIdentical(ParallelRequest request) throws PssInternalException {
		if (m_sessionId.equals(request.getSessionId()) == false) {
			return false;
		}
		if (request.getAction() != null) {
			if(isUpdateAction()) {
				m_action = request.getAction();
			}
		}
		m_lastActiveTime = System.currentTimeMillis();
		boolean match = false;
		for (ParallelInformation existing : m_processes) {
			if (existing.match(request)) {
				existing.updateFromRequest(request);
				match = true;
			}
		}
		if (match == false && request.getSetupProcess() != null) {
			m_processes.add(new ParallelInformation(request));
		}
		return true;
	}
	private boolean isUpdateAction() {
		if (m_action == null) {
			return true;
		}
		if (m_action.equals(ParallelAction.ACTION_ITEMS)) {
			return false;
		}
		if (m_action.equals(ParallelAction.SESSION_END)) {
			return false;
		}
		return true;
	}
	/**
	 * Command-line sessions end on SETUP_END and GUI sessions on SESSION_END; otherwise idle time
	 * is compared in milliseconds against the matching limit setting. For example, with a limit of
	 * 60000 and a last activity 70000 ms ago, the session has expired.
	 */
	public boolean isExpired() throws PssInternalException {
		if (m_sessionId.startsWith(ParallelRequest.CLI_PREFIX)) {
			if (ParallelAction.SETUP_END.equals(m_action)) {
				return true;
			}
			long ttl = SetupRegistrySettings.getInstance().getSettingLong("parallel-ttl-cli");
			if (System.currentTimeMillis() - m_lastActiveTime > ttl) {
				return true;
			}
		}
		else {
			if (ParallelAction.SESSION_END.equals(m_action)) {
				return true;
			}
			long ttl = SetupRegistrySettings.getInstance().getSettingLong("parallel-ttl-gui");
			if (System.currentTimeMillis() - m_lastActiveTime > ttl) {
				return true;
			}
		}
		return false;
	}
	public String getClientMachine() {
		return m_clientMachine;
	}
	public String toString() {
		String result = "session(" + m_sessionId + ") client machine(" + m_clientMachine + ") action(" + m_action + ") last active(" + new EnhancedTime(m_lastActiveTime).getTimeForTextMessage(true) + ")\n";
		for (ParallelInformation information : m_processes) {
			result += "information\n" + information + "\n";
		}
		return result;
	}
	public String getSessionId() {
		return m_sessionId;
	}
}
