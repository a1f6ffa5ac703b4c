/*
 * Relates one instance to one socket its process holds. Instance.addInstanceSocket builds these
 * with itself as the instance.
 */
package com.sydalia.autodiscovery.topology;

import java.io.Serializable;

/**
 * Relates an instance to a socket its process holds.
 */
public class InstanceSocket implements Serializable {
	private static final long serialVersionUID = -3571306391183427154L;

	private Long m_id;
	private Instance m_instance;
	private ADSocket m_socket;

	protected InstanceSocket() {
	}

	public InstanceSocket(Instance instance, ADSocket socket) {
		m_instance = instance;
		m_socket = socket;
	}

	public Long getId() {
		return m_id;
	}

	@SuppressWarnings("unused")
	private void setId(Long id) {
		m_id = id;
	}

	public Instance getInstance() {
		return m_instance;
	}

	@SuppressWarnings("unused")
	private void setInstance(Instance instance) {
		m_instance = instance;
	}

	public ADSocket getSocket() {
		return m_socket;
	}

	@SuppressWarnings("unused")
	private void setSocket(ADSocket socket) {
		m_socket = socket;
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof InstanceSocket)) {
			return false;
		}
		InstanceSocket other = (InstanceSocket) obj;
		// Both ends are compared by reference, never by equals, so no Instance.equals server
		// lookup runs and only links to the very same two objects match.
		return m_instance == other.m_instance && m_socket == other.m_socket;
	}

	public int hashCode() {
		// Identity hashes agree with the reference test in equals and stay fixed while instance
		// properties change.
		return System.identityHashCode(m_instance) * 31 + System.identityHashCode(m_socket);
	}
}
