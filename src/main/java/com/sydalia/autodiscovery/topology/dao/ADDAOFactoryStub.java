/*
 * Factory chosen by getInstance in embedded or test mode. Each getter returns a new stub on every
 * call with no caching, createContext returns an ADDBContextStub, and the database methods do
 * nothing.
 */
package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAO;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAOStub;

/**
 * Stub DAO factory, used in embedded or test mode.
 */
public class ADDAOFactoryStub extends AbstractADDAOFactory {

	@Override
	public ADDBContext createContext() {
		
		return new ADDBContextStub();
	}

	@Override
	public ADSocketDAO getADSocketDAO() {
		
		return new ADSocketDAOStub();
	}

	@Override
	public ConnectionDAO getConnectionDAO() {
		
		return new ConnectionDAOStub();
	}

	@Override
	public InstanceDAO getInstanceDAO() {
	
		return new InstanceDAOStub();
	}

	@Override
	public ServerDAO getServerDAO() {
		return new ServerDAOStub();
	}

	@Override
	public SharedDAO getSharedDAO() {
		return new SharedDAOStub();
	}

	@Override
	public SupportMatrixDAO getSupportMatrixDAO() {
		return new SupportMatrixDAOStub();
	}

	@Override
	public void shutDownDB() {
		
	}

	/**
	 * Has an empty body, so database validation always passes in stub mode.
	 */
	@Override
	public void verifyDBValid() throws ADException {
		
	}

	@Override
	public I3FPInstanceServerDAO getI3FPInstanceServerDAO() {
		return new I3FPInstanceServerDAOStub();
	}
	
}
