package com.sydalia.infra.setup.core.types;

/**
 * Float-valued order of setup work. A lower value comes first; priorities compare by value, so
 * two objects with the same value are equal.
 */
public abstract class Priority implements Comparable<Priority> {
	private float m_priority;

	protected Priority(float priority) {
		m_priority = priority;
	}

	public float getPriority() {
		return m_priority;
	}

	public int compareTo(Priority other) {
		return Float.compare(m_priority, other.m_priority);
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		return compareTo((Priority) other) == 0;
	}

	@Override
	public int hashCode() {
		return Float.hashCode(m_priority);
	}

	@Override
	public String toString() {
		return String.valueOf(m_priority);
	}
}
