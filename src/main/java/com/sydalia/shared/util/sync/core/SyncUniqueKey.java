/*
 * Value key made of a proxy id and four sync flags, so two requests with identical settings
 * compare equal and hash alike.
 */
package com.sydalia.shared.util.sync.core;

public class SyncUniqueKey
{	
	private int m_proxyId;
	private boolean m_syncMainToProxy;
	private boolean m_syncProxyToAll;
	private boolean m_isFull;
	private boolean m_isWaitToComplete;

	public SyncUniqueKey(int proxyId, boolean syncMainToProxy, boolean syncProxyToAll, boolean isFull, boolean isWaitToComplete)
	{
		m_proxyId = proxyId;
		m_syncMainToProxy = syncMainToProxy;
		m_syncProxyToAll = syncProxyToAll;
		m_isFull = isFull;
		m_isWaitToComplete = isWaitToComplete;
	}

	@Override
	public boolean equals(Object obj)
	{
		SyncUniqueKey syncUniqueKey = (SyncUniqueKey) obj;

		if(
			m_proxyId == syncUniqueKey.m_proxyId &&
			m_syncMainToProxy == syncUniqueKey.m_syncMainToProxy &&
			m_syncProxyToAll == syncUniqueKey.m_syncProxyToAll  &&
			m_isFull == syncUniqueKey.m_isFull  &&
			m_isWaitToComplete == syncUniqueKey.m_isWaitToComplete 
		)
		{
			return true;
		}

		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Concatenates the fields into a string, so proxy 5 with flags true, false, false, true
		// gives "5truefalsefalsetrue"; equal keys always build equal strings.
		String hash = "" + m_proxyId + m_syncMainToProxy + m_syncProxyToAll + m_isFull + m_isWaitToComplete;
		return hash.hashCode();
	}
	
}
