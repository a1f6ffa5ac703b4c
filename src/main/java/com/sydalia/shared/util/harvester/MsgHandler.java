package com.sydalia.shared.util.harvester;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a utility class that handles the queues that are needed to resume the file transfer 
 * processes waiting for the new event that would activate a server load.
 * It sends interruptions to the file transfer process in order to resume its operation.
 */
public final class MsgHandler {
	
	// holds a map between the communication-msg (HarvesterThreds) to the waits msg queue 
    private static HashMap<String,ArrayList<LinkedQueue>> msgQueuesHash = new HashMap<String,ArrayList<LinkedQueue>>();
    
    /**
     * Hidden constructor - prevents from initializing this class uselessly
     */
    private MsgHandler(){
    }
    
    /**
     * puts the queue into the message queue hash map
     * @param commMsg
     * @param queue
	 * @throws PssInternalException 
     */
    public static synchronized void registerMsgQueue(String commMsg, LinkedQueue queue) throws PssInternalException{
    	try{
    		// One message may map to several queues; a queue registered twice receives two
    		// messages per wake-up.
    		ArrayList<LinkedQueue> list = msgQueuesHash.get(commMsg);
    		if(list == null){
    			list = new ArrayList<LinkedQueue>();
    			msgQueuesHash.put(commMsg, list);
    		}
    		list.add(queue);
    	} catch(Exception e) {
    		throw new InfraException(e, "Unable to register new file transfer process for message: "+commMsg);
    	}
    }
    
    /**
     * Wakes a waiting thread if its msgQueue appears in the message queue hash map
     * @param commMsg
     * @throws Exception 
     */
    public static synchronized void wakeHarvester(String commMsg) throws Exception{
		try{
			ArrayList<LinkedQueue> queueArray = msgQueuesHash.get(commMsg);
			// queueArray is null when nothing is registered for commMsg; that exception is
			// reported as InfraException.
			for(int i = 0; i < queueArray.size(); i++){
				// Each put releases one take() in a harvester. Messages queue up while it is busy,
				// so it makes one pass per message.
				queueArray.get(i).put(commMsg);
			}
		} catch(Exception e) {
			throw new InfraException(e, "Unable to wake up file transfer process for message: " + commMsg);
		}
    }

}
