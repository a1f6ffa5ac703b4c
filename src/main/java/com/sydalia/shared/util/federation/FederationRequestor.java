/*
 * Sends one XML request to a set of proxies and collects one ProxyResponse per proxy. Each send
 * method replaces the shared result list, queues a ProxyThread for each proxy id in the task list
 * and runs it, then returns what was collected. handleProxy does the work for a single proxy: it
 * posts the request to that proxy's path and records either the returned stream or the caught
 * exception through the synchronized addResponse. Stream mode must be set before sending, because
 * each response is built with the flag's value at that moment.
 */
package com.sydalia.shared.util.federation;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.RunnableListRunAndCheck;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Document;

public class FederationRequestor
{
    private String           m_serviceId;
    private String           m_alias;
    private Document         m_request;
    private int              m_timeout;
    /**
     * Recreated at the start of every send method and filled only through addResponse, so it holds
     * just the responses of the current send.
     */
    private LinkedList<ProxyResponse> m_result;
    private boolean          m_streamMode;// when true -> return output as stream. when false -> return output as string
    private RunnableListRunAndCheck m_list;

    public FederationRequestor(
            String serviceId ,
            String alias ,
            Document request ,
            int timeout) throws PssInternalException
    {
        m_serviceId = serviceId;
        m_request   = request;
        m_timeout   = timeout;
        m_alias     = alias;
        m_streamMode = false;
        m_list = new RunnableListRunAndCheck(3);        
    }

    public void setStreamMode(boolean stream)
    {
        m_streamMode = stream;
    }
    
    public LinkedList<ProxyResponse> sendToAllProxies() throws PssInternalException
    {
        return sendToAllProxies(true /* onlyEnabled */);
    }

    public LinkedList<ProxyResponse> sendToAllProxies(boolean onlyEnabled) throws PssInternalException
    {
        // Keeps the caller's flag so the finally block can restore it even when sending throws; a
        // call from a non-main thread is marked main only while the send runs.
        boolean isMain = MainThread.isMainThread();
        try
        {
            MainThread.setMainThread(true);            
            return sendToAllProxiesMainThread(onlyEnabled);
        }
        finally
        {
            MainThread.setMainThread(isMain);            
        }
    }
    
    private LinkedList<ProxyResponse> sendToAllProxiesMainThread(boolean onlyEnabled) throws PssInternalException
    {
        m_result       = new LinkedList<ProxyResponse>();
        
        LinkedList<DbProxy> proxies = DbProxies.loadAll(onlyEnabled);
        Iterator<DbProxy> iterator = proxies.iterator();
        while (iterator.hasNext())
        {
            DbProxy dbProxy = iterator.next();            
            m_list.addItem(new ProxyThread(this, dbProxy.getId()));
        }

        m_list.runAndCheck(true);
        
        return m_result;
    }
    
    public ProxyResponse sendToProxy(int proxyId) throws PssInternalException
    {
        m_result       = new LinkedList<ProxyResponse>();
        
        m_list.addItem(new ProxyThread(this, proxyId));
        
        m_list.runAndCheck(true);
        
        // getFirst throws NoSuchElementException if no response was added, that is, if handleProxy
        // never ran for this id.
        return m_result.getFirst();
    }

    public LinkedList<ProxyResponse> sendToProxies(LinkedList<Integer> proxiesIds) throws PssInternalException
    {
        m_result = new LinkedList<ProxyResponse>();
        
        Iterator<Integer> iterator = proxiesIds.iterator();
        while (iterator.hasNext())
        {
            Integer currInt = iterator.next();            
            m_list.addItem(new ProxyThread(this, currInt.intValue()));
        }

        m_list.runAndCheck(true);
        
        return m_result;
    }

    /**
     * The target path is "/proxy/" + id + alias, so id 7 with alias "/status" gives
     * "/proxy/7/status".
     */
    public void handleProxy(int proxyId) throws PssInternalException
    {
        //
        // Send request
        //
        ClientRequestor requestor = new ClientRequestor(
                m_serviceId,
                "/proxy/" + proxyId + m_alias);

        requestor.setTimeout(m_timeout);

        ClientData data = new ClientData(m_request);

        ProxyResponse response;
        // Any Exception from the exchange becomes a response that carries it, so one failing proxy
        // does not stop the other proxies' results from being collected; Errors are not caught.
        try
        {
            data = requestor.sendAndReceive(data);
            response = new ProxyResponse(null, data.getReturnedInputStream(), proxyId, m_streamMode);
        }
        catch (Exception e)
        {
            response = new ProxyResponse(e, null, proxyId, m_streamMode);
        }

        addResponse(response);
    }
    
    /**
     * Synchronized because responses may be added from several tasks. The list order is the order
     * of these calls, which need not match the order of the proxy ids.
     */
    synchronized private void addResponse(ProxyResponse response)
    {
        m_result.add(response);
    }
}
