/*
 * Keeps a bounded set of nodes keyed by hash and chained from oldest to youngest, evicting from
 * the oldest end when the set is full or a node is too old. The map gives lookups by hash, and the
 * two end pointers mark the chain's ends. Every public method is synchronized, so the private
 * removal helpers run under that lock.
 */
package com.sydalia.infra.sts.core.collector.lru;

import java.util.HashMap;

public class LruDataQueue {

	private HashMap<Long, LruDataNode> m_data = new HashMap<>();
	private int m_maxSize;

	private LruDataNode m_oldest;
	private LruDataNode m_youngest;

	public LruDataQueue(int allowedMemorySizeMB) {
		// Capacity is a node count, one node per 32 bytes of the allowance: 1 MB gives 32768
		// nodes.
		m_maxSize = (allowedMemorySizeMB * 1024 * 1024) / 32;
	}

	public synchronized boolean contains(long hash) {
		return m_data.containsKey(hash);
	}

	public synchronized void add(LruDataNode data) {
		if (m_data.isEmpty()) {
			// first element
			m_oldest = data;
			m_youngest = data;
		}

		// A duplicate hash drops the old node first, so re-adding a hash moves it to the youngest
		// end.
		if (m_data.containsKey(data.getHash())) {
			remove(data.getHash());
		}

		while (m_data.size() >= m_maxSize) {
			removeOldest();
		}

		if (m_youngest != null) {
			m_youngest.setYounger(data);
		}
		m_youngest = data;

		if (m_oldest == null) {
			m_oldest = data;
		}
		m_data.put(data.getHash(), data);
	}

	private void removeOldest() {
		if (m_oldest == null) {
			return;
		}

		remove(m_oldest.getHash());
	}

	private void remove(long hash) {
		LruDataNode data = m_data.get(hash);
		if (data == null) {
			return;
		}

		if (m_youngest != null && data.equals(m_youngest)) {
			m_youngest = data.getOlder();
		}

		if (m_oldest != null && data.equals(m_oldest)) {
			m_oldest = data.getYounger();
		}

		data.disconnect();

		m_data.remove(hash);
	}

	public synchronized void clean(long maxAge) {
		while (m_oldest != null && System.currentTimeMillis() - m_oldest.getTimestamp() > maxAge) {
			remove(m_oldest.getHash());
		}
	}

	@Override
	public synchronized String toString() {
		String queue = "LruDataQueue { ";

		for (LruDataNode data : m_data.values()) {
			queue += data + ",";
		}

		int index = queue.lastIndexOf(",");
		if (index > -1) {
			queue = queue.substring(0, queue.lastIndexOf(",")) + "}";
		} else {
			queue += "}";
		}

		return queue;
	}
}
