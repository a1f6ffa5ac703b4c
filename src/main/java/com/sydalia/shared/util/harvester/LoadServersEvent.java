package com.sydalia.shared.util.harvester;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.DataProvider.DstRequestNotifyOnly;
import com.sydalia.shared.sync.SyncComm.DstMsgHandlerNotifyOnly;

/**
 * Class of event that is sent to the infrastructure when new servers list event has triggered  
 * This class is representing a specific event that was sent by the load process in order to
 * notify that there is a need to create/destroy and new list was added to the registry. All handler
 * for this event type must be derived from this class.
 * 
 * @see MsgHandler#wakeHarvester(String)
 */
public class LoadServersEvent extends DstMsgHandlerNotifyOnly {

	/**
	 * Stays null unless a subclass sets it; it is the key used to find the harvesters to wake.
	 */
	protected String commMsg = null;
	
	/**
	 * Wakes the file transfer processes registered for this event's communication message.
	 * @throws PssInternalException 
	 */
	@Override
	public void handleEvent(DstRequestNotifyOnly data) throws PssInternalException {
		try{
			// Wakes every harvester registered under commMsg; if none is registered, the failure
			// is reported as 1000934.
			MsgHandler.wakeHarvester(commMsg);
		} catch (Exception e) {
			throw new InfraException(e, "1000934"); 
		}
	}

}
