package com.sydalia.autodiscovery.topology.dao;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.ADRuntimeException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.Env;
import com.sydalia.autodiscovery.supportMatrix.SupportMatrixDAO;
import com.sydalia.shared.logger.Level;

/**
 * Abstract class that creates DAOs instances.
 */
public abstract class AbstractADDAOFactory {

	/** Static instance of AbstractADDAOFactory. */
	private static AbstractADDAOFactory m_adDAOFactory;

	/**
	 * Creates instance of ADDAOFactory.
	 * @return instance
	 */
	public static AbstractADDAOFactory getInstance() {
		// Created on the first call and kept for the life of the process. No lock is taken, so the
		// first call should come from a single thread.
		if (m_adDAOFactory == null) {

			try {
					// Hibernate is used only outside embedded and test mode. Otherwise every DAO
					// is a stub.
					if (!Env.isI3Embedded() && !Env.isTestMode()) {	
						m_adDAOFactory = new ADDAOFactoryHibernate();
					}else {
						m_adDAOFactory = new ADDAOFactoryStub();
					}
			
			}catch (Exception e) {
				// m_adDAOFactory stays null, so the next call tries again. Hibernate configuration
				// errors are caught inside ADDAOFactoryHibernate and do not reach this point.
				ADLogger.focalLogger.log(Level.SEVERE, "1005195", null, e);
				throw new ADRuntimeException(1, "1005195", null, e); 				
			}
		}
		
		return m_adDAOFactory;
	}

	/**
	 * Create new context for DB connection.
	 * @return context
	 */
	public abstract ADDBContext createContext();

	/** 
	 * Retreive server Data Access Object.
	 * @return the server DAO object.
	 */
	public abstract ServerDAO getServerDAO();

	/**
	 * Retreive shared Data Access Object.
	 * @return the shared DAO object.
	 */
	public abstract SharedDAO getSharedDAO();
	
	/**
	 * Retreive instance Data Access Object.
	 * @return the instance DAO object.
	 */
	public abstract InstanceDAO getInstanceDAO();
	
	/**
	 * Retreive ADSocket Data Access Object.
	 * @return the ADSocket DAO object.
	 */
	public abstract ADSocketDAO getADSocketDAO();
	
	/**
	 * Retrieve support matrix data Access Object.
	 * @return the support matrix DAO object.
	 */
	public abstract SupportMatrixDAO getSupportMatrixDAO();
	
	/**
	 * Shut down the DB connections.
	 */
	public abstract void shutDownDB();

	/**
	 * @return the connection DAO object.
	 */
	public abstract ConnectionDAO getConnectionDAO();
	
	/**
	 * Verify that the DB is accessible.
	 * @throws ADException when the DB can not be accessed.
	 */
	public abstract void verifyDBValid() throws ADException;

	/**
	 * @return the I3FP instance server DAO object.
	 */
	public abstract I3FPInstanceServerDAO getI3FPInstanceServerDAO();	
}
