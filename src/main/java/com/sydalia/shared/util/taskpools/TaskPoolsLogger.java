/*
 * Creates the package's logger on first use and returns that same instance on later calls.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class TaskPoolsLogger
{
    private static Logger m_logger = null;
    
	public static Logger getLogger()
    {
    	if (m_logger == null)
        {
    		m_logger = LogService.loadLogger("com.sydalia.shared.util.taskpools", null, "IN", "FP", null, null, false, null);
    	}
		
    	return m_logger;
    }

	
}
