/*
 * Test destination handler that accepts every action without storing anything. Transaction calls
 * do nothing, the data operations report one affected row, and some of them print to standard
 * output. It does not override countAll, so it inherits the -1 answer of DstMsgHandler.
 */
package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.DataProvider.DataInterface;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;

public class DstSampleMsgHandler extends DstMsgHandler
{
	@Override
	public boolean isValid()
	{
		return true;
	}

	@Override
	public void openTransaction() 
		throws PssInternalException
	{
		// Empty
	}
	
	@Override
	public void commitTransaction() 
			throws PssInternalException 
	{
		// Empty
	}

	@Override
	public void cancelTransaction() 
		throws PssInternalException 
	{
		cleanup();
	}

	@Override
	public void cleanup() 
		throws PssInternalException 
	{
		// Empty
	}
	
	@Override
	public Timestamp getDstMaxUpdateTime() 
		throws	PssInternalException
	{
		System.out.println("getDstMaxUpdateTime ()");
		// Returns the epoch, zero milliseconds, as the destination's latest update time.
		return new Timestamp(0);
	}
	
	@Override
	public void setDstMaxUpdateTime(Timestamp ts)
		throws PssInternalException 
	{
	
		System.out.println("setDstMaxUpdateTime (Timestamp ts)");
	}

	@Override
	public int insert(DataInterface data)
		throws PssInternalException 
	{
		// getFieldValue must return a non-null value for INEN_ID, or toString throws and handleMsg
		// cancels the request.
		Object value = data.getFieldValue("INEN_ID");
		System.out.println("insert: " +  value.toString());
		return 1;
	}

	@Override
	public int update(DataInterface data) 
		throws PssInternalException 
	{
		data.getFieldValue("INEN_ID");
		return 1;
	}

	@Override
	public int delete(DataInterface data) 
		throws PssInternalException
	{
		
		data.getFieldValue("INEN_ID");
		return 1;
	}

	@Override
	public int deleteAll() 
		throws PssInternalException
	{
		return 1;
	}

	@Override
	public boolean setDependencies(
			TaskParameters taskParameters)
	{
		return false;
	}

}
