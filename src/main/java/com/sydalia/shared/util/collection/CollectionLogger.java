/*
 * Holds one shared Logger for the collection package, loaded through LogService under that package
 * name.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class CollectionLogger
{
    private static Logger m_logger = null;

    public static Logger getLogger()
    {
        // The logger is loaded by the first call that finds the field unset; that call and later
        // ones return the instance kept in the static field.
        if (m_logger == null)
        {
            m_logger = LogService.loadLogger("com.sydalia.shared.util.collection",
                                             null,
                                             "IN",
                                             "INBA",
                                             null,
                                             null,
                                             false);
        }
        return m_logger;
    }
}
