/*
 * Process-wide singleton that collects the keys of packages whose handling has finished.
 * ThinConsumerWorker adds a key through handled, and sendHandled drains all collected keys into
 * one string.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class ThinActiveInstances {

	private LinkedList<String> m_handledKeys;
	private volatile static ThinActiveInstances m_instance;
	/**
	 * Synchronized lazy creation, so concurrent first callers share one instance.
	 */
	public static synchronized ThinActiveInstances getInstance() throws PssInternalException {
		if (m_instance == null) {
			m_instance = new ThinActiveInstances();
		}
		return m_instance;
	}

	private ThinActiveInstances() {
		m_handledKeys = new LinkedList<String>();
	}

	public synchronized void handled(String handledKey) {
		m_handledKeys.add(handledKey);
	}

	/**
	 * Each key is prefixed with a newline: keys "a" and "b" give "\na\nb", and an empty list gives
	 * "". Replacing the list inside the same lock returns each key exactly once.
	 */
	public synchronized String sendHandled() {
		StringBuilder result = new StringBuilder();
		for(String key: m_handledKeys) {
			result.append("\n" + key);
		}
		m_handledKeys = new LinkedList<String>();
		return result.toString();
	}
}
