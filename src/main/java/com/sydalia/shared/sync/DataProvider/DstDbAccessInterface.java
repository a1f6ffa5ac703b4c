package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;

import java.sql.Timestamp;

/**
 * Destination side of a sync. The int that insert, update, delete and deleteAll return is what the
 * implementation reports as affected; the batch writer returns 1 when a row is only queued.
 */
public interface  DstDbAccessInterface  extends DbAccessInterface {
	// ========= DST select methods ===============
	public Integer countAll(boolean includeDeleted) throws PssInternalException;
	public Timestamp getDstMaxUpdateTime() throws PssInternalException;
	public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException;
	// ========= DST update methods ===============
	/**
	 * perform  an  insert operation of passed data into DB dst node
	 * @param  data
	 * @throws PssInternalException
	 */
	public int insert(DataInterface data) throws PssInternalException;
	/**
	 * perform  an update operation with the passed data factory into DB dst node
	 * @param  data contain the updated data structure
	 * @throws PssInternalException 
	 */
	public int update(DataInterface data) throws PssInternalException;
	/**
	 * perform  an  delete operation with the passed data factory into DB dst node
	 * If needed, some fields(like the delete flag) of data will be updated.
	 * @param  data contain the deleted data structure
	 * @throws PssInternalException 
	 */
	public int delete(DataInterface data) throws PssInternalException;
	/**
	 * do deleteAll - delete all data from dst by dst handler without reading it from src
	 * @throws PssInternalException 
	 */
	public int deleteAll() throws PssInternalException;
}
