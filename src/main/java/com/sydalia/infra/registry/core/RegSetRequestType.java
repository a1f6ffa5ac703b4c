package com.sydalia.infra.registry.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public class RegSetRequestType extends RegistryRequest 
{
	/**
	 * Public fields, readable and writable directly as well as through the accessors.
	 */
	public String value = null;
	/**
	 * Defaults to false until setCanCreateDirFlag or a direct write sets it.
	 */
	public boolean canCreateDir = false;
	
	// needed parameters for set command are string = element value, and string = path
	public RegSetRequestType(String _requestID, String _path, String _value)
	{
		m_path = _path;
		m_requestId = _requestID;
		value = _value;
	}
	
	// sets the proxy's id and adjusts the path accordingly
	@Override
    public void setProxyId(String proxyId) throws PssInternalException 
	{
        super.setProxyId(proxyId);
        
        fixPath();
    }
	
	public boolean canCreateDir() 
	{
		return canCreateDir;
	}

	// indicates if the command is allowed to create a directory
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

	// wraps the result in a "set" response element
	@Override
	public void prepareResponse(Element resultBeforePrepare, Element responseElement) throws PssInternalException 
	{		
		Element setResponseElement = new Element("set");
		
		if(m_requestId != null)
		{
			setResponseElement.setAttribute("id", m_requestId);
		}
		
		// Expects the result to have a "code" child. A non-zero code is only logged, and the
		// result is still added to the response.
		if (!resultBeforePrepare.getChildText("code").equals("0"))
		{
			m_logger.fine("Error: Can't Set request path: " + getPath() );
		}
		
		try
		{
			// Detached first because a JDOM element that still has a parent cannot be added
			// elsewhere.
			setResponseElement.addContent(resultBeforePrepare.detach());
			responseElement.addContent(setResponseElement);
		}
		catch (IllegalAddException e)
		{
			throw new InfraException(null, "Can't add Illegal element to another element !! ");
		}
	}
	
	// executes the set, and returns the result
	@Override
	public Element execute() throws PssInternalException 
	{
		Element res = null;
		RegistrySet registrySet = new RegistrySet(this);
		res = registrySet.execute();
		if(res == null) 
		{
			throw new InfraException(null, "Registry data not found !!");
		}
		return res;
	}

	@Override
	public String getErrorLogResource() throws PssInternalException 
	{
    	// Log resource id used for errors of this request type.
    	return "1000304";
	}
}
