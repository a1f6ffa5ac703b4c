package com.sydalia.infra.license;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * This is the logger for the License functionality
 */
public class LicensesLogger
{
	private static Logger m_log = null;
	
	/**
	 * Just load the logger the first time
	 */
	public static Logger getLogger()
	{
		// Loaded on the first call and reused after that.
		if (m_log == null)
			m_log = LogService.loadLogger("com.sydalia.infra.license", null, "IN", "FP", null, null, false, null);
		return m_log;		
	}
}
