/*
 * Builds the package logger on the first getLogger call and keeps it in a static field, so later
 * calls reuse it.
 */
package com.sydalia.infra.main;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class MainLogger 
{
	private static Logger m_logger = null;
	
	public static Logger getLogger()
	{
		if ( m_logger == null )
		{
			m_logger = LogService.loadLogger("com.sydalia.infra.main", null, "IN", "FP", null, null, false, null);
		}
		return m_logger;
	}
}
