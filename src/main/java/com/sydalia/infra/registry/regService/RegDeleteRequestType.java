/*
 * A delete request in the registry service. execute hands this request to RegistryDelete and turns
 * a null result into an InfraException. prepareResponse wraps the result in a <delete id="...">
 * element added to the response. Setting the proxy id also rewrites the path through fixPath.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 *      RegDeleteRequestType object is an extension of RegistryRequest
 *      @see RegistryRequest
 */

public class RegDeleteRequestType extends RegistryRequest
{
	public RegDeleteRequestType(String _requestID, String _path)
	{
		m_requestID = _requestID;
		m_path = _path;
	}

	public void setProxyId(String proxyId) throws PssInternalException
	{
		super.setProxyId(proxyId);
		// fixPath runs only after super.setProxyId has stored the id, so any path rewrite
		// depending on the proxy sees the new one.
		fixPath();
	}
	
	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException
	{
		Element deleteResponseElement = new Element("delete");
		deleteResponseElement.setAttribute("id", m_requestID);
		
		// A non-zero code is only logged. The result is still wrapped and returned, so the client
		// receives the error code.
		if(!resultBeforePrepare.getChildText("code").equals("0"))
           logger.fine("Error: Can't Delete request path: "+getPath());

		try
		{
			// The result is detached first because JDOM refuses to add an element that still has a
			// parent, throwing IllegalAddException.
			deleteResponseElement.addContent(resultBeforePrepare.detach());
                        responseElement.addContent(deleteResponseElement);
                        return;
		}
		catch (IllegalAddException e)
		{
			throw new InfraException(null, "Can't add Illegal element to another element !! ");
		}
	}

	public Element execute() throws PssInternalException
	{
		Element res = null;
		RegistryDelete registryDelete = new RegistryDelete(this);
		res = registryDelete.execute();
		if (res == null)
		{
			throw new InfraException(null, "Registry data not found !!");
		}
		return res;
	}
}
