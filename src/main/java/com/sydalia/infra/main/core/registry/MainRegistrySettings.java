/*
 * Wraps the main's settings registry path in a single shared CachedRegistryTree, created on the
 * first getInstance call. refresh only clears the reference, so the next getInstance builds a new
 * instance.
 */
package com.sydalia.infra.main.core.registry;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;

/**
 * Registry manager for the main settings. Single instance. To be accessed in
 * all instances.
 *
 */
public class MainRegistrySettings extends CachedRegistryTree {

  public static final String REGISTRY_PATH = "/registry/products/infrastructure/main/settings/";

  private static volatile MainRegistrySettings m_instance;

  private MainRegistrySettings() throws PssInternalException {
    super(REGISTRY_PATH, "", null);
  }

  public static synchronized MainRegistrySettings getInstance()
    throws PssInternalException {
    if (m_instance == null) {
      m_instance = new MainRegistrySettings();
    }
    return m_instance;
  }

  public static void refresh() {
    m_instance = null;
  }

}
