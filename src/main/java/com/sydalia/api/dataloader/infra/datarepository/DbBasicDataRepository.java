package com.sydalia.api.dataloader.infra.datarepository;

import com.sydalia.api.dataloader.infra.datarepository.datastoreengine.TimedDataStoreEngine;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.shared.util.time.I3Time;

import java.util.Date;

/**
 * DbBasicDataRepository is an extension of DataRepository that is more 'DB-aware'.
 * DbBasicDataRepository operates with datastores that support Timed datastore engine.
 * The main differentiation from the basic data-repository is that dataRepository manages and modifies
 * the field values for DB specific fields. such as 'deleted', 'updated' and 'created'.   
 * 
 * The following fields are managed by DbBasicDataRepository : deleted, created and updated.
 */
public class DbBasicDataRepository extends DbDataRepository {
	
	// field names of the 'deleted', 'updated' and 'created' fields
	protected String fnDeleted = null;
	protected String fnUpdated = null;
	protected String fnCreated = null;
	
	// indicate when did we last check 
	protected long m_prevDbMaxUpdateTime = 0;

	/**
	 * Deletes are soft: a row stays in the store and its deleted field holds "T" instead of "F".
	 */
	public static final String DELETED_TRUE = "T";
	public static final String DELETED_FALSE = "F";
	
	public DbBasicDataRepository() throws DataRepositoryException {
		super();
	}
	
	@Override
	public void init(Conf configuration) throws Exception {
		// The engine type check must follow super.init, and getDataStoreMaxUpdateTime relies on it
		// for its cast.
		super.init(configuration);
		// verify that we work with a timed data-store engine
		if (!(dataStoreEngine instanceof TimedDataStoreEngine)) {
			throw new ConfigurationException("TimedDataStoreEngine must be used with a DbBasicDataRepository");
		}
		
		Conf dataStoreEngineConf = configuration.getConf("data-store-engine");
		// set the field names that we need to use for this function
		fnDeleted = dataStoreEngineConf.getString("deleted-field-name");
		fnUpdated = dataStoreEngineConf.getString("update-field-name");
		fnCreated = dataStoreEngineConf.getString("create-field-name");
	}
	
	
	/**
	 * reload if the last update time is not the same as the request update time, or if the last load failed.
	 */
	@Override
	public synchronized void reload() throws DataRepositoryException {
		
		// test if the max update time differs from m_prevDbMaxUpdateTime
		long maxUpateTime = getDataStoreMaxUpdateTime(m_prevDbMaxUpdateTime);
		// did something happen ? - we should reload
		if (m_prevDbMaxUpdateTime != maxUpateTime || loadFailed) {
			// The stored time advances only after super.reload returns, so a failing reload is
			// retried on the next call.
			super.reload();
			m_prevDbMaxUpdateTime = maxUpateTime;
		}	
	}
	
	
	/**
	 * reload if required.
	 * 
	 * @return true if reload was required
	 */
	public synchronized boolean reloadWithStatus() throws DataRepositoryException {
		
		// Unlike reload, this ignores loadFailed and reloads only when the max update time has
		// changed.
		long maxUpateTime = getDataStoreMaxUpdateTime(m_prevDbMaxUpdateTime);
		// did something happen ? - we should reload
		if (m_prevDbMaxUpdateTime != maxUpateTime) {
			super.reload();			
			m_prevDbMaxUpdateTime = maxUpateTime;
			return true;
		}
		return false;
	}

	
	
	/**
	 * insert an object into the database. rec must be provided.
	 */
	@Override
	public synchronized int insert(Record rec) throws DataRepositoryException 
	{
		// time to set to all updated/created fields
		long updateTime = I3Time.getTime();
		// Created and updated receive the same instant, taken from a single I3Time read.
		Date now = new Date(updateTime);
		rec.setDateValue(fnCreated, now);
		rec.setDateValue(fnUpdated, now);
		rec.setStringValue(fnDeleted, DELETED_FALSE);
		int res = super.insert(rec);
		// Recording this write's time keeps the next reload check from reloading for this
		// repository's own change, as long as the store reports that same time.
		if (res > 0) {
			m_prevDbMaxUpdateTime = updateTime;  
		}
		return res;
	}
	

	
	/**
	 * update an object into the database. rec must be provided.
	 */
	@Override
	public synchronized int update(Record rec) throws DataRepositoryException {
		// time to set to all updated fields
		long updateTime = I3Time.getTime();
		Date now = new Date(updateTime);
		rec.setDateValue(fnUpdated, now);
		// Setting deleted to "F" on update also revives a row that was soft-deleted.
		rec.setStringValue(fnDeleted, DELETED_FALSE);
			
		int res = super.update(rec);
		if (res > 0) {
			m_prevDbMaxUpdateTime = updateTime;  
		}
		
		return res;
	}
	
	/**
	 * mark an object as deleted in the database. 
	 */
	@Override
	public synchronized int delete(Record rec) throws DataRepositoryException {
		
		// time to set to all updated fields
		long updateTime = I3Time.getTime();
		Date now = new Date(updateTime);
		rec.setDateValue(fnUpdated, now);
		rec.setFieldValue(fnDeleted, DELETED_TRUE);
		
		// A delete is written as an update, so the row remains with deleted set to "T".
		int res = super.update(rec);
		
		if (res > 0) {
			m_prevDbMaxUpdateTime = updateTime;  
		}
		return res;
	}	
	

	/*------------------------------------PRIVATE------------------------------------*/
		
	/*
	 * get the max update time of the objects in the database
	 * 
	 * @return the max update time of the objects in the database
	 */
	private long getDataStoreMaxUpdateTime(long prevDbMaxUpdateTime) {
		// The previous max update time is passed on to the engine.
		return ((TimedDataStoreEngine) dataStoreEngine).getMaxUpdateTime(prevDbMaxUpdateTime);
	}
}
