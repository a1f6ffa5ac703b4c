/*
 * A get request. execute runs RegistryGet for this request and fails with an InfraException when
 * it returns null. prepareResponse turns the result into a <get> element appended to the response.
 * A result named "error" is wrapped as it is. Any other result is detached and followed by
 * ReqParameters' succeeded element. Unlike the set and delete types, the id attribute is added
 * only when present, and setProxyId is not overridden here.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.ReqParameters;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 *      The RegGetRequestType object is an extension of RegistryRequest
 *
 *      @see RegistryRequest
 */

public class RegGetRequestType extends RegistryRequest
{
	public RegGetRequestType(String _requestID, String _path)
	{
		m_requestID = _requestID;
		m_path = _path;
	}

	/**
	 *      Prepare the response in a suitable format to be sent back to the client.
	 *
	 *      @param resultBeforePrepare Element which stores RegistryData.
	 *      @param responseElement Element to be sent to the client.
	 */
	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException
	{
		List<?> elementResultList = new LinkedList<Object>();
		Element getResponseElement = new Element("get");

		// A null request id leaves the <get> element without an id attribute.
		if (m_requestID != null)
		{
			getResponseElement.setAttribute("id", m_requestID);
		}

		// An error result from the registry is forwarded inside <get> without a succeeded element,
		// so the client sees the registry's own error.
		if (resultBeforePrepare.getName().equals("error"))
		{
			try
			{
				logger.fine("Error: Can't Get request path: "+getPath());
				getResponseElement.addContent(resultBeforePrepare);
				responseElement.addContent(getResponseElement);
			}
			catch (IllegalAddException e)
			{
				throw new InfraException(null, "Error in GetRequest :Can't add Illegal element to another element !! ");
			}
		}
		else
		{
			try
			{
				// In this branch the result is not named "error", so both inner paths detach it
				// and add the succeeded element. An empty result, one with no children, therefore
				// still reports success.
				elementResultList = resultBeforePrepare.getChildren();

				if (!elementResultList.isEmpty())
				{
					// Detaching is needed because JDOM throws IllegalAddException when adding an
					// element that still has a parent. That exception is turned into an
					// InfraException below.
					getResponseElement.addContent(resultBeforePrepare.detach());
					getResponseElement.addContent(ReqParameters.getSucceededElement());
				}
				else
				{
					if (resultBeforePrepare.getName().equals("error"))
					{
						InfraException exception = new InfraException(ReqParameters.NO_DATA_FOUND, "no data found");
						exception.setParameter("path", getPath());
						getResponseElement.addContent(ReqParameters.getErrorElement(exception));
					}
					else
					{
						getResponseElement.addContent(resultBeforePrepare.detach());
						getResponseElement.addContent(ReqParameters.getSucceededElement());
					}
				}
				responseElement.addContent(getResponseElement);
			}
			catch (IllegalAddException e)
			{
				throw new InfraException(null, "Error in GetRequest :Can't add Illegal element to another element !! ");
			}
		}
	}

	public Element execute() throws PssInternalException
	{
		Element res = null;
		RegistryGet registryGet = new RegistryGet(this);
		res = registryGet.execute();
		if (res == null)
		{
			throw new InfraException(null, "Registry data not found !!");
		}
		return res;
	}
}
