package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.ObjectCom.ComMsgClient;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

/**
 * The SyncRequestor class is used for sending messages to either SrcMsgHandler or DstMsgHander
 *
 */
public class SyncRequestor
{
	private String dataHandlerStr;
	private String alias = null;

	/**
	 * 
	 * @param _dataHandlerStr -  a String represents the destination that the message will be send to
	 */
	public SyncRequestor (String _dataHandlerStr)
	{
		dataHandlerStr = _dataHandlerStr;
	}
	
	/**
	 * 
	 * @param _dataHandlerStr -  a String represents the destination that the message will be send to
	 * @param _alias - the handler's alias
	 */

	public SyncRequestor (String _dataHandlerStr, String _alias)
	{
		dataHandlerStr = _dataHandlerStr;
		alias = _alias;
	}
	
	/**
	 * Send a message to the handler
	 * @param obj - the request message
	 * @return Object - the answer message
	 * @throws PssInternalException
	 */
	public Object send (final Object obj) throws PssInternalException 
	{
		ComMsgClient msg;
		
		// A new client is built for every call. The alias form is used only when an alias was
		// given.
		if (alias == null)
			msg = new ComMsgClient(dataHandlerStr);
		else
			msg = new ComMsgClient(dataHandlerStr, alias);
	
		try
		{
			return msg.send(obj);
		}
		catch (Exception ex)
		{
			// Every failure, including an InfraException thrown by send, is wrapped in a new
			// InfraException.
			throw new InfraException(ex, "sync error");
		}
		
	}

}
