package com.sydalia.infra.sitemap;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * The Class StartPointLogger.
 */
public class StartPointLogger {

  private static Logger m_logger = null;

  /**
   * Gets the logger.
   *
   * @return the logger
   */
  public static Logger getLogger() {
    if (m_logger == null) {
      // The setup matches SiteMapLogger except for the logger name, so start-point messages go to
      // their own logger.
      m_logger = LogService.loadLogger("com.sydalia.infra.startpoint", null, "IN", "FP", null, null, false, null);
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
