/*
 * Creates the package logger on the first getLogger call and returns that same instance on every
 * later call.
 */
package com.sydalia.infra.renamemove;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class RenameMoveLogger
{

	private static Logger m_log = null;

	public static Logger getLogger()
	{
		if ( m_log == null )
		{
			m_log = LogService.loadLogger(
					"com.sydalia.infra.renamemove",
					null,
					"IN",
					"FP",
					null,
					null,
					false,
					null );
		}
		return m_log;
	}

}
