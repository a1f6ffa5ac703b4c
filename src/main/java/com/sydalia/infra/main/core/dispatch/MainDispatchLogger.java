/*
 * Lazily builds one Logger for the dispatch package on the first getLogger call, then hands that
 * same stored instance to every later caller.
 */
package com.sydalia.infra.main.core.dispatch;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class MainDispatchLogger
{
    private static Logger m_logger = null;

    public static Logger getLogger()
    {
        if (m_logger == null)
        {
            m_logger = LogService.loadLogger("com.sydalia.infra.main.dispatch", null, "IN", "FP", null, null, false,
                    null);

        }

        return m_logger;
    }

}
