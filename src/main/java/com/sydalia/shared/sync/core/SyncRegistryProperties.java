/*
 * Lazily created singleton over the sync properties registry subtree, built on CachedRegistryTree;
 * getNotifyOnlyTimeout reads the notify-only-timeout integer from it.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;

public class SyncRegistryProperties extends CachedRegistryTree
{
  public static final String REGISTRY_PATH              = "/registry/products/infrastructure/sync/properties";

  private static volatile SyncRegistryProperties m_instance = null;

  private SyncRegistryProperties() throws PssInternalException
  {
    super( REGISTRY_PATH, "", null );
  }

  public static synchronized SyncRegistryProperties getInstance() throws PssInternalException
  {
    if ( m_instance == null )
    {
      m_instance = new SyncRegistryProperties();
    }

    return m_instance;
  }

  /**
   * Dropping the reference makes the next getInstance build a fresh tree; because the field is
   * volatile, the cleared value is visible to other threads.
   */
  public static void clearCache()
  {
    m_instance = null;
  }

  public int getNotifyOnlyTimeout() throws PssInternalException
  {
    return getSettingInt("notify-only-timeout");
  }
}
