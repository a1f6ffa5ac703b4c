package com.sydalia.shared.util.federation;

import com.sydalia.shared.util.taskpools.RunnableListItem;

/**
 * One proxy's share of a FederationRequestor send, run in the requestor's task list.
 */
class ProxyThread extends RunnableListItem
{
    private FederationRequestor m_requestor;
    private int                 m_proxyId;

    ProxyThread(FederationRequestor requestor, int proxyId)
    {
        m_requestor = requestor;
        m_proxyId = proxyId;
    }

    @Override
    protected void doWork() throws Exception
    {
        m_requestor.handleProxy(m_proxyId);
    }
}
