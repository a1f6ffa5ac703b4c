/*
 * Keeps the main's host, port and initialized flag as settings under one registry path, held in a
 * single shared CachedRegistryTree. getInstance builds it on the first call; clearCache drops it,
 * so the next getInstance constructs a new one.
 */
package com.sydalia.infra.main.core.registry;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.CachedRegistryTree;

/**
 * Registry manager for the main. Single instance. To be accessed in all
 * instances.
 *
 */
public class MainRegistryDetails extends CachedRegistryTree {

  /**
   * Setting keys are appended to this path, which ends with a slash, e.g. REGISTRY_PATH + "host".
   */
  public static final String REGISTRY_PATH = "/registry/products/infrastructure/main/details/";
  public static final String SETTING_MAIN_HOST = "host";
  public static final String SETTING_MAIN_PORT = "port";

  /**
   * MainStartup treats the main as initialized only when this flag is true and host is non-empty.
   */
  public static final String SETTING_MAIN_INITIALIZED = "main-initialized";

  private static volatile MainRegistryDetails m_instance;

  private MainRegistryDetails() throws PssInternalException {
    super(REGISTRY_PATH, "", null);
  }

  public static synchronized MainRegistryDetails getInstance()
    throws PssInternalException {
    if (m_instance == null) {
      // Runs on the first call, or on the first call after clearCache.
      m_instance = new MainRegistryDetails();
    }
    return m_instance;
  }

  public static void clearCache() {
    m_instance = null;
  }

  public String getMainHost() throws PssInternalException {
    return getSetting(SETTING_MAIN_HOST);
  }

  public int getMainPort() throws PssInternalException {
    return getSettingInt(SETTING_MAIN_PORT);
  }

}
