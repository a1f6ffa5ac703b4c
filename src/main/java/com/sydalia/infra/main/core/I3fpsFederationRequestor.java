package com.sydalia.infra.main.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.federation.FederationRequestor;
import com.sydalia.shared.util.federation.ProxyResponse;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.util.LinkedList;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 
 * wrapper over a ufga based federation requestor that enables easy setup of requestor
 * with single request to a single URI, and also has a function to send to all and check answer result.
 * supports throwing an exception in case of errors by cascading the errors 
 * 
 * 
 *
 */
public class I3fpsFederationRequestor
{
    /**
     * Built once in the constructor and reused by every send method, so each send carries the same
     * request document.
     */
    private FederationRequestor m_requestor;
    //by default, check for error after sending
    private boolean m_check = true;
    
    /**
     * create a requestor with one request in the list
     * 
     * @param serviceName
     * @param uri
     * @param parameters
     * @param timeout
     * @throws PssInternalException
     */
    public I3fpsFederationRequestor(String serviceName, String uri, Element parameters, int timeout) throws PssInternalException
    {
        // This Requestor only assembles the request element for the single uri and parameters
        // pair; its requests element becomes the document root.
        Requestor requestor = new Requestor("dummy");
        requestor.addRequest(uri, parameters);
        Document requests = new Document(requestor.getRequests());
        
        m_requestor = new FederationRequestor(serviceName, "/product_n_code/IN/FP", requests, timeout);
    }


    public I3fpsFederationRequestor(String serviceName, Element requests, int timeout) throws PssInternalException
    {
        // A JDOM element that still has a parent cannot become the root of a new Document, so it
        // is detached first; the caller's tree loses this element.
        requests.detach();
        m_requestor = new FederationRequestor(serviceName, "/product_n_code/IN/FP", new Document(requests), timeout);
    }
    
    /**
     * enable/disable the auto checking of the answer
     */
    public void setCheck(boolean check)
    {
        m_check = check;
    }
    
    /**
     * send and check answer to all proxies
     * 
     * @param enabledTarget true if should send only to proxies that their open for connection
     */
    public LinkedList<ProxyResponse> sendAndCheckToAll(boolean enabledTarget) throws PssInternalException
    {
        // Responses are checked in list order. The first failing one throws, so later ones go
        // unchecked and the list is not returned.
        LinkedList<ProxyResponse> set = m_requestor.sendToAllProxies(enabledTarget);
        
        for (ProxyResponse response: set)
        {
            check(response);
        }
        
        return set;
    }
    
    /**
     * send to the specified proxies and check all
     * @throws PssInternalException 
     */
    public LinkedList<ProxyResponse> sendAndCheckToProxies(LinkedList<Integer> proxies) throws PssInternalException
    {
        LinkedList<ProxyResponse> set =  m_requestor.sendToProxies(proxies);
        
        for (ProxyResponse response: set)
        {
            check(response);
        }
        
        return set;
    }
    
    /**
     * send only to specified proxy and check
     * @throws PssInternalException 
     */
    public ProxyResponse sendAndCheckSpecific(int proxy) throws PssInternalException
    {
        // With checking disabled this returns the response whatever its error state.
        ProxyResponse response = m_requestor.sendToProxy(proxy);
        check(response);
        
        return response;
    }
    
    /**
     * Never throws while m_check is false. A proxy-level error is reported before the XML answer
     * is looked at. Any exception from reading or checking the XML, including runtime ones, is
     * wrapped with the node id.
     */
    public void check(ProxyResponse response) throws PssInternalException
    {
        if(!m_check)
        {
            return;
        }
        
        if(response.getError() != null)
        {
            throw new InfraException(response.getError(), "error from node " + response.getProxyId());
        }
        else
        {
            try
            {
                XmlAnswer.checkNoErrorAllLevels(response.getResponseAsXml().getRootElement());
            }
            catch (Exception e)
            {
                throw new InfraException(e, "error from node " + response.getProxyId());
            }
        }
    }
}
