/*
 * Creates the sync logger through LogService.loadLogger on the first getLogger call and returns
 * the cached instance on later calls.
 */
package com.sydalia.shared.sync;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class SyncLogger
{
    private static Logger m_logger = null;

    public static Logger getLogger()
    {
        if (m_logger == null)
        {
            m_logger = LogService.loadLogger("com.sydalia.shared.sync", null, "IN", "INBA", null, null, false, "infra.sync");            
        }
        return m_logger;
    }
}
