package com.sydalia.infra.sitemap;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * The Class SiteMapLogger.
 */
public class SiteMapLogger {

  private static Logger m_logger = null;

  /**
   * Gets the logger.
   *
   * @return the logger
   */
  public static Logger getLogger() {
    // The logger is created on first use, and later calls return that same instance.
    if (m_logger == null) {
      m_logger = LogService.loadLogger("com.sydalia.infra.sitemap", null, "IN", "FP", null, null, false, null);
    }
    
    return m_logger;
  }
  
  /**
   * Fine.
   *
   * @param msg the msg
   */
  public static void fine(String msg){
    // Called only so that m_logger is loaded before the next line uses it.
    getLogger();
    m_logger.fine(msg);
  }
}
