/*
 * Handles a registry get. execute reads through RegistryGet with the request's version and turns a
 * null result into an exception. prepareResponse wraps the result in a "get" element carrying the
 * request id and appends it to the caller's response. A result named "error" is added as it is;
 * any other result is detached and followed by the succeeded element from ReqParameters.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RegGetRequestType extends RegistryRequest 
{
	public RegGetRequestType(String _requestID, String _path)
	{
		m_requestId = _requestID;
		m_path = _path;
	}

	// prepares the response according to the format
	@Override
	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException 
	{	
		List<Element> elementResultList = new LinkedList<Element>();
		Element getResponseElement = new Element("get");

		if(m_requestId != null)
		{
			getResponseElement.setAttribute("id", m_requestId);
		}
		
		// An "error" result is logged and forwarded without a succeeded element.
		if (resultBeforePrepare.getName().equals("error")) 
		{
			m_logger.fine("Error: Can't Get request path: " + getPath() );
			// Added without detach, so this element must have no parent yet, or JDOM throws
			// IllegalAddException.
			getResponseElement.addContent(resultBeforePrepare);
			responseElement.addContent(getResponseElement);
		}
		else
		{
			elementResultList = XmlUtility.getChildren(resultBeforePrepare);
			if(!elementResultList.isEmpty())
			{
				// detach takes the result out of its current parent so it can be placed under the
				// get element.
				getResponseElement.addContent(resultBeforePrepare.detach());
				getResponseElement.addContent(ReqParameters.getSucceededElement());
			}
			else 
			{
				if (!resultBeforePrepare.getName().equals("error")) 
				{
					getResponseElement.addContent(resultBeforePrepare.detach());
					getResponseElement.addContent(ReqParameters.getSucceededElement());
				}
				else
				{
					InfraException exception = new InfraException(ReqParameters.NO_DATA_FOUND, "no data found");
					exception.setParameter("path", this.getPath());
					getResponseElement.addContent(ReqParameters.getErrorElement(exception, m_logger));
				}	
			}
			
			responseElement.addContent(getResponseElement);
		}
	}
	
	// executes the command, and returns the result
	@Override
	public Element execute() throws PssInternalException 
	{
		Element result = null;
		RegistryGet registryGet = new RegistryGet(this, this.getVersion());
		result = registryGet.execute();
		// A null result becomes an exception rather than an empty get response.
		if(result == null) 
		{
			throw new InfraException(null, "registry data not found");
		}
		return result;
	}

	@Override
	public String getErrorLogResource() throws PssInternalException 
	{
    	return "1000307";
	}

}
