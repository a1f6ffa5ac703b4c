/*
 * A value key over five fields: two keys are equal only when the proxy id and all four flags
 * match, and hashCode hashes their string concatenation, so equal keys hash alike.
 */
package com.sydalia.shared.sync.core;

/**
 * SyncUniqueKey identifies a sync run by its parameters, so
 * runs with exactly the same parameters share one status.
 */
public class SyncUniqueKey
{
	private int m_proxyId;
	private boolean m_syncMainToProxy;
	private boolean m_syncProxyToAll;
	private boolean m_isFull;
	private boolean m_isWaitToComplete;
	
	public SyncUniqueKey(int 	proxyId, 
						 boolean syncMainToProxy, 
						 boolean syncProxyToAll,
						 boolean isFull,
						 boolean isWaitToComplete)
	{
		m_proxyId 		 	= proxyId;
		m_syncMainToProxy = syncMainToProxy;
		m_syncProxyToAll	= syncProxyToAll;
		m_isFull = isFull;
		m_isWaitToComplete	= isWaitToComplete;
	}
	
	public boolean equals(Object obj)
	{
	    SyncUniqueKey syncUniqueKey = (SyncUniqueKey) obj;
	    if (m_proxyId == syncUniqueKey.m_proxyId 				&& 
	        m_syncMainToProxy == syncUniqueKey.m_syncMainToProxy  &&
	        m_syncProxyToAll == syncUniqueKey.m_syncProxyToAll &&
	        m_isFull == syncUniqueKey.m_isFull                       &&
	        m_isWaitToComplete == syncUniqueKey.m_isWaitToComplete)
        {
	        return true;
        }
	    return false;
	}

	public int hashCode()
	{
	    // For example, proxy 12 with flags true, false, true, false hashes the string
	    // "12truefalsetruefalse".
	    String	hash = "" + m_proxyId + 
	                        m_syncMainToProxy + 
	                        m_syncProxyToAll + 
	                        m_isFull +
	                        m_isWaitToComplete;
	    return hash.hashCode();
	}

    public Integer getProxyId()
    {
        return m_proxyId;
    }
}
