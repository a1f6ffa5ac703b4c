/*
 * Thread that syncs the main server to one proxy through SyncProxy.syncToProxy with the flags
 * given at construction. A PssInternalException is logged as severe and ends the thread without
 * being rethrown.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.sync.SyncProxy;

public class SyncMainToProxyTask extends Thread
{
  private int m_proxyId;

  private boolean m_isFull;
  private boolean m_includingProxyToAll;
  private boolean m_waitToComplete;

  public SyncMainToProxyTask(boolean isFull, int proxyId, boolean includingProxyToAll, boolean waitToComplete)
  {
    m_proxyId = proxyId;
    m_includingProxyToAll = includingProxyToAll;
    m_isFull = isFull;
    m_waitToComplete = waitToComplete;
  }

  public void run()
  {
    try
    {
      // The second and fifth arguments are fixed to true for every task.
      SyncProxy.syncToProxy( m_proxyId, true, m_includingProxyToAll, m_isFull, true, m_waitToComplete );
    }
    catch (PssInternalException e)
    {
      SyncLogger.getLogger().severe( "1001104", e );
    }
  }
}
