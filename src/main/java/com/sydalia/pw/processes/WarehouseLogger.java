/*
 * Gives all callers one shared Logger for "com.sydalia.pw.processes", which LogService creates on
 * the first getLogger call.
 */
package com.sydalia.pw.processes;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class WarehouseLogger
{
    /** The logger */
    private static Logger m_logger = null;
    /**
     * Returns the Logger instance
     * @return the Logger instance
     */
    public static Logger getLogger()
    {
        // Later calls skip LogService and return the stored instance.
        if(m_logger == null)
        {
            m_logger =  LogService.loadLogger("com.sydalia.pw.processes", 
                                              null, "IN", "FP", null, null, false, null);
        }

        return m_logger;
    }
}
