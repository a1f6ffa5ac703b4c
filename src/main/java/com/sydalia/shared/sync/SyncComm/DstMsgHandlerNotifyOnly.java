package com.sydalia.shared.sync.SyncComm;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.DataProvider.DstAnswerMsgData;
import com.sydalia.shared.sync.DataProvider.DstRequestMsgData;
import com.sydalia.shared.sync.DataProvider.DstRequestNotifyOnly;

/**
 * Destination handler that ignores the actions in the request and only notifies the subclass for
 * the configured table.
 */
public abstract class DstMsgHandlerNotifyOnly extends  ComMsgRequestServer 
{
	/**
	 * Handle the data in the message 
	 * @throws PssInternalException
	 */
	@Override
	public Object handleMsg(DstRequestMsgData msg) throws PssInternalException 
	{
		// Built from tc, which recieve set for this message. The request actions are not read.
		DstRequestNotifyOnly data = new DstRequestNotifyOnly(this.tc);
		handleEvent(data);
		return new DstAnswerMsgData(true);
	}

	/**
	 * Handles the notification for the configured table
	 * @throws PssInternalException
	 */
	public abstract void handleEvent(DstRequestNotifyOnly request)
			throws PssInternalException;
}
