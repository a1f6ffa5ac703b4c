/*
 * Handles a registry delete request. execute hands the request to RegistryDelete and turns a null
 * result into an exception. prepareResponse wraps whatever element came back in a "delete"
 * element, which carries the request id when one was given, and appends it to the caller's
 * response. setProxyId also passes the stored path through fixPath.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public class RegDeleteRequestType extends RegistryRequest 
{
	public RegDeleteRequestType(String _requestID, String _path)
	{
		m_requestId = _requestID;
		m_path = _path;
	}
	
	@Override
    public void setProxyId(String proxyId) throws PssInternalException 
	{
        super.setProxyId(proxyId);
        
        
        // Runs only after the superclass has stored the proxy id, so fixPath sees the new id in
        // place.
        fixPath();
    }
	
	// formats the response accordingly
	@Override
	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException 
	{		
		Element deleteResponseElement = new Element("delete");

		if(m_requestId != null)
		{
			deleteResponseElement.setAttribute("id", m_requestId);
		}
		
		// The result must have a "code" child, because getChildText returns null without one. A
		// non-zero code is only logged, and the result is still wrapped below.
		if (!resultBeforePrepare.getChildText("code").equals("0"))
		{
			m_logger.fine("Error: Can't Delete request path: " + getPath() );
		}
		
		try
		{
			// JDOM rejects adding an element that still has a parent with IllegalAddException, so
			// the result is detached from its current parent first.
			deleteResponseElement.addContent(resultBeforePrepare.detach());
			responseElement.addContent(deleteResponseElement);
		}
		catch (IllegalAddException e)
		{
			throw new InfraException(null, "Can't add Illegal element to another element !! ");
		}
	}

	// executes the command, and returns the result
	@Override
	public Element execute() throws PssInternalException 
	{		
		Element res = null;	
			RegistryDelete registryDelete = new RegistryDelete(this);
			res = registryDelete.execute();
			
			if(res == null)  
			{
				throw new InfraException(null, "Registry data not found !!");
			}
		
		return res;
	}
	
	@Override
	public String getErrorLogResource() throws PssInternalException 
	{
    	return "1000306";
	}
}
