/*
 * Creates the session package's logger on the first getLogger call and returns that same instance
 * on later calls.
 */
package com.sydalia.shared.util.session;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class SessionLogger 
{
	private static Logger m_logger = null;
	
	public static Logger getLogger()
	{
		if(m_logger == null)
		{
			m_logger = LogService.loadLogger("com.sydalia.shared.util.session", null, "IN", "INBA", null, null, false);
		}
		return m_logger;
	}

}
