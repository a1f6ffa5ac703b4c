package com.sydalia.infra.upgrade;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * 
 * Simple LOGGER for all upgrade package, created lazily on first use.
 */
public class UpgradeLogger {

  private static Logger m_logger = null;

  public static Logger getLogger() {
    // The logger is loaded on the first call and cached; later calls return the same instance
    // without calling LogService again.
    if (m_logger == null) {
      m_logger = LogService.loadLogger("com.sydalia.infra.upgrade", null, // logWorkingDir
          "IN", // defaultSubSystem
          "FP", // defaultProductPrefix
          null, // commandLineLogLevel
          null,
          false, // isAppliedLogLevelRegistry
          null); // serviceId
    }
    return m_logger;
  }
}
