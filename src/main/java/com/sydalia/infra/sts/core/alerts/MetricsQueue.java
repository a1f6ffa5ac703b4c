/*
 * Keeps one process-wide FIFO of StsUnit objects: addToQueue appends at the tail and pollFromQueue
 * takes the head, returning null when empty. Every method locks the single instance, so threads
 * can share it.
 */
package com.sydalia.infra.sts.core.alerts;

import com.sydalia.infra.sts.core.StsUnit;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class MetricsQueue {

	private static MetricsQueue m_singletonMetricsQueue = null;

	private LinkedList<StsUnit> m_queue = new LinkedList<StsUnit>();

	private MetricsQueue () {
	}
	public static synchronized MetricsQueue getInstance() {

		if (m_singletonMetricsQueue == null) {
			m_singletonMetricsQueue = new MetricsQueue();
		}
		return m_singletonMetricsQueue;
	}


	public synchronized void addToQueue (StsUnit stsUnit) throws PssInternalException {

		m_queue.add(stsUnit);
	}


	public synchronized StsUnit pollFromQueue () {

		return m_queue.pollFirst();
	}
	
	public synchronized boolean isEmpty() {
		return m_queue.isEmpty();
	}


}
