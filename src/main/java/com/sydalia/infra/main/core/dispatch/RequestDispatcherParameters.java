package com.sydalia.infra.main.core.dispatch;

import java.io.Serializable;

/**
 * A request message queued for a proxy, sent to the main to be queued there.
 */
public class RequestDispatcherParameters implements Serializable
{
    private static final long serialVersionUID = 2381943529616440412L;

    private Integer m_proxyId;
    private ProxyRequestMessage m_requestMessage;

    public Integer getProxyId()
    {
        return m_proxyId;
    }

    public void setProxyId(Integer proxyId)
    {
        m_proxyId = proxyId;
    }

    public ProxyRequestMessage getRequestMessage()
    {
        return m_requestMessage;
    }

    public void setRequestMessage(ProxyRequestMessage requestMessage)
    {
        m_requestMessage = requestMessage;
    }
}
