/*
 * Node of a doubly linked list ordered by age, keyed by a hash and stamped with its creation time.
 * Equality and hashCode use only the hash, so two nodes with the same hash count as the same
 * entry.
 */
package com.sydalia.infra.sts.core.collector.lru;

public class LruDataNode {
	private long m_hash;
	private long m_timestamp;
	private LruDataNode m_younger;
	private LruDataNode m_older;

	public LruDataNode(long hash) {
		m_hash = hash;
		m_timestamp = System.currentTimeMillis();
	}

	public int hashCode() {
		return new Long(m_hash).hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof LruDataNode) {
			if (((LruDataNode) obj).m_hash == m_hash) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public long getTimestamp() {
		return m_timestamp;
	}

	public void setYounger(LruDataNode data) {
		// Linking to an equal node is refused, which keeps a node from becoming its own neighbour;
		// the node that was younger before keeps its older link.
		if ((data != null) && data.equals(this)) {
			return;
		}
		m_younger = data;
		if (data != null) {
			data.m_older = this;
		}
	}

	public LruDataNode getYounger() {
		return m_younger;
	}

	public void disconnect() {
		if (m_older != null) {
			m_older.m_younger = m_younger;
		}
		if (m_younger != null) {
			m_younger.m_older = m_older;
		}
		m_older = null;
		m_younger = null;
	}

	public long getHash() {
		return m_hash;
	}

	public LruDataNode getOlder() {
		return m_older;
	}

	public String toString() {
		return "LruDataNode ( " + m_hash + " , " + m_timestamp + ")";
	}
}
