package com.sydalia.autodiscovery.topology.dao;

/**
 * A unit of work with the topology store. The Hibernate context holds a Hibernate session; the
 * stub context holds nothing.
 */
public interface ADDBContext {
	/**
	 * @return the underlying store session (a Hibernate Session), or null for the stub
	 */
	public Object getSession();

	public void beginTransaction();

	public void commitTransaction();

	public void rollbackTransaction();

	public void close();
}
