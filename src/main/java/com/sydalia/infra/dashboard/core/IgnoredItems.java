package com.sydalia.infra.dashboard.core;

import com.sydalia.infra.db.DbDashboardIgnore;
import com.sydalia.infra.db.DbDashboardIgnores;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * Snapshot of the unexpired ignore records at construction; later changes are seen only by a new
 * instance.
 */
public class IgnoredItems
{
  private HashMap<String, Long> m_ignored = new HashMap<String, Long>();

  /**
   * @throws PssInternalException
   */
  public IgnoredItems()
      throws PssInternalException
  {
    DbDashboardIgnores ignores = DbDashboardIgnores.loadNotExpired();
    for (DbDashboardIgnore ignore : ignores)
    {
      int nodeId = ignore.getProxy().getId();
      String key = getKey(nodeId, ignore.getItemKey());
      // Two records with the same node and item key keep the later one's expiration.
      m_ignored.put(key, ignore.getExpire());
    }
  }
  
  /**
   * @param nodeId
   * @param dashboardKey
   * @return key per dashboard object which is composed of nodeId and the dashboard key
   */
  public static String getKey(int nodeId, String dashboardKey)
  {
    // Example: node 3 with key "Foo_42" gives "3 Foo_42".
    return nodeId + " " + dashboardKey;
  }
  
  /**
   * @param key
   * @return true if we ignore the given area, false otherwise
   */
  public boolean isIgnored(String key)
  {
    if (m_ignored.containsKey(key))
    {
      return true;
    }
    return false;
  }

  /**
   * 
   * @param key
   * @return time of expiration for the given key
   */
  public Long getExpiration(String key)
  {
    // Null when the key is not ignored.
    return m_ignored.get(key);
  }
}
