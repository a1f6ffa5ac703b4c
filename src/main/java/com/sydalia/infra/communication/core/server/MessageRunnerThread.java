/*
 * Runs one server request by wrapping a MessageRunnerWorker in a Runnable. The constructor builds
 * the worker from the request streams and parameters. run hands control to the worker's doWork,
 * and getReturnedXmlLen asks the same worker for its result length. start chooses whether the
 * dispatcher or a new thread executes it.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.core.MessageParms;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the "thread" object ran by Dispatch executers. It mainly invokes the MessageRunnerWorker object.
 *
 */
public class MessageRunnerThread implements Runnable
{
        
    private MessageRunnerWorker m_worker;
    
    /**
     * Prepare background objects for server class/command
     * @throws CommunicationException 
     */
    public MessageRunnerThread(String theProduct, boolean doTrace, QueryStringParms query, MessageParms parms, InputStream request, OutputStream response, String theClientAddress) throws CommunicationException 
    {
        m_worker = new MessageRunnerWorker(theProduct, doTrace, query, parms, request, response, theClientAddress, true, true);
    }
    

    public void run()
    {
        m_worker.doWork();
    }
    

    public int getReturnedXmlLen(int timeout) throws CommunicationException 
    {
        return m_worker.getReturnedXmlLen(timeout); 
    }
    
    
    public void start() throws PssInternalException
    {
        // When the dispatcher does not accept the task, a dedicated thread is started so the
        // request still runs.
        if (!ListenerClientsDispatcher.addTask(this))
        {
            (new Thread(this)).start();
        }
    }
    
    
}
