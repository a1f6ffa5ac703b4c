/*
 * Abstract base for registry requests: subclasses supply execute, the error-log resource and
 * response building, while this class keeps the path, proxy id and version they share. fixPath
 * rewrites the path for a specific proxy using the stored id, so setProxyId must run before it for
 * the change to happen.
 */
package com.sydalia.infra.registry.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Logger;

import org.jdom.Element;

public abstract class RegistryRequest
{
    public static final Logger m_logger = RegistryLogger.getLogger();
    
	protected String m_requestId;

	// the path that changed after get by proxy id
    protected String m_path;

	
    private int             m_proxyId;
    private String          m_version;

    
    
    //abstract - decision making methods - should be implemented by sub classes		
    
    public abstract Element execute() throws PssInternalException;
    public abstract String  getErrorLogResource() throws PssInternalException;
    public abstract void    prepareResponse(Element requestNode, Element responseNode) throws PssInternalException;
    
    
    
    public String getPath()
	{
		return m_path;
	}

    
    public void setPath(String _path)
    {
        m_path = _path;
    }
    
    /**
     * A null id gives 0, which fixPath treats as no proxy. A non-numeric id throws
     * NumberFormatException, which is unchecked and not a PssInternalException.
     */
    public void setProxyId(String proxyId) throws PssInternalException
	{	
        m_proxyId = 0;
        
        if(proxyId != null)
        {
            m_proxyId = Integer.parseInt(proxyId);
        }
	}

    public void setVersion(String version) throws PssInternalException
    {   
        m_version = version;
    }

    protected void fixPath() throws PssInternalException
    {
        if(getProxyId() != 0)
        {
            m_logger.finer("path before change: " + m_path);
            setPath(Utils.changeToSpecificPath(m_path, getProxyId()));
            m_logger.finer("path after change: " + m_path);
        }        
    }

    public int getProxyId()
    {
        return m_proxyId;
    }

    public String getVersion()
    {
        return m_version;
    }
}
