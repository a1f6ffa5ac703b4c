/*
 * Wraps one Hibernate session and the transaction most recently begun on it; commit and rollback
 * act on that stored transaction, so they must follow beginTransaction.
 */
package com.sydalia.autodiscovery.topology.dao;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Hibernate implementation of DB context.
 */
public class ADDBContextHibernate  implements ADDBContext{

	/** Hibernate session. */
	private Session m_session;
	
	
	private Transaction m_transaction;
	 /** Constructor. 
	 * @param session
	 */
	public ADDBContextHibernate (Session session) {
		super();
		this.m_session = session;
	}
	 
	/** {@inheritDoc}. */
	public void close(){
		// An already-disconnected session is left untouched.
		if (m_session.isConnected()){
			m_session.disconnect();
			m_session.close();
		}
	}
	
	/** {@inheritDoc}. */
	public Session getSession(){
		return m_session;
	}

	/**
	 * Replaces any previously stored transaction.
	 */
	public void beginTransaction(){
		m_transaction = m_session.beginTransaction();
	}
	
	public void rollbackTransaction(){
		m_transaction.rollback();
	}
	
	
	public void commitTransaction(){
		m_transaction.commit();
	}

}
