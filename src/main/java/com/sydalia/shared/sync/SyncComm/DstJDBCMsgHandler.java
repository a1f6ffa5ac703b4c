/*
 * Binds the destination message flow to a JDBC store. Each request gets its own DstJDBCDbAccess,
 * built in initHandler from that request's table configuration and dropped in cleanHandler. Every
 * database operation that DstMsgHandler drives is passed straight to it. Between those two calls
 * the handler holds an access object; outside them the field is null.
 */
package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.DataProvider.DataInterface;
import com.sydalia.shared.sync.DataProvider.DstDbAccessInterface;
import com.sydalia.shared.sync.DataProvider.DstJDBCDbAccess;
import com.sydalia.shared.sync.DataProvider.DstRequestMsgData;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;

public class DstJDBCMsgHandler 
extends DstMsgHandler
{
	
	public static final String SERVICE_ID = "in-sync-dst-handler";
	
	/**
	 * Per-request access object. It is null before initHandler and after cleanHandler, so the
	 * delegating methods below work only while handleMsg is running.
	 */
	DstDbAccessInterface dstDbAccessInterface = null;
	
	/**
	 * Creates the JDBC access for the table configuration
	 * @throws PssInternalException
	 */
	@Override
	protected void initHandler(DstRequestMsgData msg) throws PssInternalException
	{
		super.initHandler(msg);
		
		// tc is already set here, because recieve stores the message's table configuration before
		// calling handleMsg, which calls this method first.
		dstDbAccessInterface = new DstJDBCDbAccess(tc);
	}
	
	/**
	 * Releases the JDBC access
	 * @throws PssInternalException
	 */
	@Override
	protected void cleanHandler(DstRequestMsgData msg) throws PssInternalException
	{
		super.cleanHandler(msg);

		// handleMsg's finally block calls cleanup before cleanHandler, so the access is still
		// present for that last cleanup when it is cleared here.
		dstDbAccessInterface = null;
	}

	@Override
	public boolean isValid() {

		return dstDbAccessInterface.isValid();
	}

	@Override
	public void openTransaction()
			throws PssInternalException 
	{
		dstDbAccessInterface.openTransaction();

	}

	@Override
	public void commitTransaction()
			throws PssInternalException 
	{
		dstDbAccessInterface.commitTransaction();
	}

	@Override
	public void cancelTransaction()
			throws PssInternalException 
	{
		dstDbAccessInterface.cancelTransaction();
	}

	@Override
	public void cleanup()
			throws PssInternalException 
	{
		dstDbAccessInterface.cleanup();
	}

	@Override
	public Timestamp getDstMaxUpdateTime()
			throws PssInternalException 
	{
		return dstDbAccessInterface.getDstMaxUpdateTime();
	}

	@Override
	public void setDstMaxUpdateTime(Timestamp ts)
			throws PssInternalException {

		dstDbAccessInterface.setDstMaxUpdateTime(ts);
	}

	@Override
	public int insert(DataInterface data)
			throws PssInternalException {

		return dstDbAccessInterface.insert(data);
	}

	@Override
	public int update(DataInterface data)
			throws PssInternalException {

		return dstDbAccessInterface.update(data);
	}

	@Override
	public int delete(DataInterface data)
			throws PssInternalException {

		return dstDbAccessInterface.delete(data);
	}

	@Override
	public int deleteAll()
			throws PssInternalException
	{
		return dstDbAccessInterface.deleteAll();
	}

	/**
	 * Overrides the base version, which returns -1, so count requests are answered from the
	 * database.
	 */
	@Override
	public Integer countAll(boolean includeDeleted)
			throws PssInternalException
	{
		return dstDbAccessInterface.countAll(includeDeleted);
	}

	@Override
	public boolean setDependencies(TaskParameters taskParameters)
	{
		return dstDbAccessInterface.setDependencies(taskParameters);
	}



}
