/*
 * Creates one shared configuration on first use, reading the maximum number of tree children from
 * the registry only once. Because getInstance is synchronized, concurrent first calls build a
 * single object. Registry changes made after that are not seen.
 */
package com.sydalia.infra.tree.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

public final class TreeConfiguration
{
  private static TreeConfiguration m_singletonTreeConfiguration = null;

  // settings
  private int m_maxTreeChildren;

  private final static String REGISTRY_PATH = "/registry/products/infrastructure/tree/settings/";

  private TreeConfiguration() throws PssInternalException
  {
    // settings
    m_maxTreeChildren = QuickRegistry.getValueInt(REGISTRY_PATH + "max-tree-children");
  }

  public static synchronized TreeConfiguration getInstance() throws PssInternalException
  {
    if (m_singletonTreeConfiguration == null)
    {
      m_singletonTreeConfiguration = new TreeConfiguration();
    }

    return m_singletonTreeConfiguration;
  }

  public int getMaxTreeChildren()
  {
    return m_maxTreeChildren;
  }
}
