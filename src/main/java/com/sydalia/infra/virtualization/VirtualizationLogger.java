/*
 * Hands out one logger for the virtualization package, loaded through LogService on the first
 * getLogger call and cached in a static field afterwards.
 */
package com.sydalia.infra.virtualization;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class VirtualizationLogger
{
  private static Logger m_log = null;

  public static Logger getLogger()
  {
    if (m_log == null)
      m_log = LogService.loadLogger("com.sydalia.infra.virtualization", null, "IN",
              "FP", null, null, false, null);
    return m_log;
  }
}
