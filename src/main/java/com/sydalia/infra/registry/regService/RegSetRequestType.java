/*
 * A set request for a single value. It holds the path, the value and a canCreateDir flag, all
 * public with accessors, and execute hands the request to RegistrySet. A null result there becomes
 * an InfraException. prepareResponse wraps the detached result in <set id="...">. Changing the
 * proxy id reruns fixPath on the path.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

/**
 *      RegSetRequestType object is an extension of RegistryRequest
 *      @see RegistryRequest
 */
public class RegSetRequestType extends RegistryRequest
{
	public String value = null;
	/**
	 * Stays false unless setCanCreateDirFlag(true) is called; the constructor never sets it.
	 */
	public boolean canCreateDir = false;

	public RegSetRequestType(String _requestID, String _path, String _value)
	{
		m_path = _path;
		m_requestID = _requestID;
		value = _value;
	}

	/**
	 * Sets the proxy id and then fixes the path
	 */
	public void setProxyId(String proxyId) throws PssInternalException
	{
		super.setProxyId(proxyId);
		// fixPath runs after the id is stored, so any proxy-dependent rewrite of the path uses the
		// new proxy.
		fixPath();
	}
	
	public boolean canCreateDir()
	{
		return canCreateDir;
	}

	public void setCanCreateDirFlag(boolean _canCreateDir)
	{
		canCreateDir = _canCreateDir;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String _value)
	{
		value = _value;
	}

	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException
	{
		Element setResponseElement = new Element("set");
		setResponseElement.setAttribute("id", m_requestID);

		// A non-zero code is only logged. The detached result is still returned inside <set>, so
		// the client sees the code.
		if(!resultBeforePrepare.getChildText("code").equals("0"))
           logger.fine("Error: Can't Set request path: "+getPath());

		try
		{
			setResponseElement.addContent(resultBeforePrepare.detach());
            responseElement.addContent(setResponseElement);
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
		RegistrySet registrySet = new RegistrySet(this);
		res = registrySet.execute();
		if (res == null)
		{
			throw new InfraException(null, "Registry data not found !!");
		}

		return res;
	}
}
