package com.sydalia.autodiscovery.topology.dao;

/**
 * Context of the stub DAOs: there is no store, so every operation does nothing.
 */
public class ADDBContextStub implements ADDBContext {
	public Object getSession() {
		return null;
	}

	public void beginTransaction() {
	}

	public void commitTransaction() {
	}

	public void rollbackTransaction() {
	}

	public void close() {
	}
}
