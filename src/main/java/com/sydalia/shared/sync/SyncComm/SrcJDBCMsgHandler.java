/*
 * Serves source-side requests from a JDBC store. initHandler builds a SrcJDBCDbAccess for the
 * request's table configuration, and every read, count and transaction call from SrcMsgHandler is
 * passed to it. The access lives only between initHandler and cleanHandler; cleanHandler sets the
 * field back to null.
 */
package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.DataProvider.SrcDbAccessInterface;
import com.sydalia.shared.sync.DataProvider.SrcJDBCDbAccess;
import com.sydalia.shared.sync.DataProvider.SrcRequestMsgData;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;
import java.util.Iterator;

public class SrcJDBCMsgHandler 
	extends SrcMsgHandler
{
	
	public static final String SERVICE_ID = "in-sync-src-handler";
		
	/**
	 * Null until initHandler runs; every delegating method below needs it set.
	 */
	SrcDbAccessInterface srcDbAccessInterface = null;
	
	/**
	 * Initialize the implementation 
	 * @throws PssInternalException
	 */
	@Override
	protected void initHandler(SrcRequestMsgData msg) throws PssInternalException
	{
		// Must run first, because the base initHandler copies the table configuration from the
		// message into tc, and the access is built from tc.
		super.initHandler(msg);
		
		srcDbAccessInterface = new SrcJDBCDbAccess(this.tc);		
	}

	/**
	 * Clean the implementation 
	 * @throws PssInternalException
	 */
	@Override
	protected void cleanHandler(SrcRequestMsgData msg) throws PssInternalException
	{
		super.cleanHandler(msg);
		
		srcDbAccessInterface = null;
	}

	@Override
	public boolean isValid() {

		return srcDbAccessInterface.isValid(); 
	}

	@Override
	public void openTransaction()
		throws PssInternalException 
	{
		srcDbAccessInterface.openTransaction();

	}

	@Override
	public void commitTransaction()
		throws PssInternalException 
	{
		srcDbAccessInterface.commitTransaction();

	}

	@Override
	public void cancelTransaction()
		throws PssInternalException 
	{
		srcDbAccessInterface.cancelTransaction();		
	}

	@Override
	public void cleanup()
		throws PssInternalException 
	{
		srcDbAccessInterface.cleanup();
	}

	@Override
	public Integer countAll(boolean includeDeleted)
			throws PssInternalException
	{
		// Code 104 asks for the count without deleted rows, and code 105 asks for it with them.
		return srcDbAccessInterface.countAll(includeDeleted);
	}

	@Override
	public Timestamp getSrcMaxUpdateTime()
			throws PssInternalException
	{
		return srcDbAccessInterface.getSrcMaxUpdateTime();
	}

	@Override
	public Iterator<?> getAllRows()
			throws PssInternalException
	{
		// handleAction commits before walking this iterator, so the rows it yields have to stay
		// readable after commitTransaction.
		return srcDbAccessInterface.getAllRows();
	}

	@Override
	public Iterator<?> getUpdatedRows(Timestamp from)
			throws PssInternalException
	{
		return srcDbAccessInterface.getUpdatedRows(from);
	}

	@Override
	public int purgeDeleted(Timestamp from)
		throws PssInternalException
	{
		return srcDbAccessInterface.purgeDeleted(from);

	}

	@Override
	public boolean setDependencies(
			TaskParameters taskParameters)
	{
		return srcDbAccessInterface.isValid();
	}

}
