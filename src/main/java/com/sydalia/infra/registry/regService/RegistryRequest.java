package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Logger;

import org.jdom.Element;

public abstract class RegistryRequest {
    
    // The registry request ID.
    protected String m_requestID;
    
    // The registry request path.
    protected String m_path;

    // the proxy id that the request need to execute on
    private int m_proxyId;
    
    // Logger.
    protected static final Logger logger = RegistryLogger.getLogger();
    
    public abstract Element execute() throws PssInternalException;
    
    public abstract void prepareResponse(Element element,Element rootElement) throws PssInternalException;
    
    // Get the request ID.
    public String getRequestID() {  return m_requestID;  }
    
    // Set the request ID.
    public void setRequestID(String _requestID) {  m_requestID = _requestID;  }
    
    // Get the path.
    public String getPath() { return m_path; }

    // set the path.
    public void setPath(String _path) {  m_path = _path;  }

    /**
     * Sets the proxy id the request is executed on; 0 when no proxy id is given
     */
    public void setProxyId(String proxyId) throws PssInternalException
    {
        m_proxyId = 0;
        if (proxyId != null)
            m_proxyId = Integer.parseInt(proxyId);
    }
    
    protected void fixPath() throws PssInternalException
    {
        if (getProxyId() != 0)
        {
            logger.finer("path before change: " + m_path);
            setPath(Utils.changeToSpecificPath(m_path, getProxyId()));
            logger.finer("path after change: " + m_path);
        }
    }
    public int getProxyId()
    {
        return m_proxyId;
    }

}
