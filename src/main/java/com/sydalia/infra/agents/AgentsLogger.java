/*
 * Lazily creates the agents package logger on the first getLogger call and returns that cached
 * instance afterwards.
 */
package com.sydalia.infra.agents;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class AgentsLogger
{
  private static Logger m_log = null;


  public static Logger getLogger()
  {
    if (m_log == null)
    {
      m_log = LogService.loadLogger("com.sydalia.infra.agents", null, "IN", "FP", null, null, false, null);
    }

    return m_log;
  }
}
