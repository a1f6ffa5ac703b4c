/*
 * Lazily loads one transport logger on the first getLogger call and returns the cached instance on
 * every later call.
 */
package com.sydalia.infra.transport;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class TransportLogger
{
	//===========================================================================
	// members
	//===========================================================================
	private static Logger m_log = null;
	
	
	//===========================================================================
	// static methods
	//===========================================================================
	public static Logger getLogger()
	{
		// m_log stays null until the first call, so nothing is loaded unless transport code logs.
		if (m_log == null)
		{
			m_log = LogService.loadLogger("com.sydalia.shared.util.transport", null,
				"IN", "INBA",
				null, null, false, null);
		}
		
		return m_log;
	}
}
