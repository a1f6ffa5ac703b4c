/*
 * Lazily builds one shared logger for the "infra" configuration that writes to infra.log; reset
 * drops it so the next getLogger builds a fresh one.
 */
package com.sydalia.infra.thin.core.client.log;

import com.sydalia.shared.util.thin.FactoryThin;
import com.sydalia.shared.util.thin.InterfaceThinLogger;

public class ThinClientLoggerInfra 
{
  public static final String CONFIGURATION = "infra";
  private static InterfaceThinLogger m_logger;
  
  public static InterfaceThinLogger getLogger() 
  {
    if (m_logger == null)  m_logger = FactoryThin.getLogger(CONFIGURATION , "infra.log");
    return m_logger;
  }
  
  public static void reset()
  {
    m_logger = null;
  }
}
