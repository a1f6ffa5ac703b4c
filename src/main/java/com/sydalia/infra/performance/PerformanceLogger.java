/*
 * Lazily loads the performance logger through LogService on the first getLogger call and returns
 * that same cached instance on later calls. Timer uses it to report elapsed times.
 */
package com.sydalia.infra.performance;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class PerformanceLogger 
{   private static Logger  m_logger = null;
	
    public static Logger  getLogger()
	{   if(m_logger == null)
		{   m_logger = LogService.loadLogger("infra.performance", 
				                             null, 
				                             "IN", 
				                             "FP", 
				                             null,
				                             null,
				                             false,
	                                         "infra.performance"); 
		} 
		return m_logger;
	}	
}
