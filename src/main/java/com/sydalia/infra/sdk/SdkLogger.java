package com.sydalia.infra.sdk;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * The logger of the SDK plug-in and publish work, loaded on first use and then reused.
 */
public class SdkLogger
{
	private static Logger m_log = null;

	public static synchronized Logger getLogger()
	{
		if (m_log == null)
			m_log = LogService.loadLogger("com.sydalia.infra.sdk", null, "IN", "FP", null, null, false, null);
		return m_log;
	}

	/**
	 * records a debug message (fine)
	 */
	public static void fine(String debugMessage)
	{
		getLogger().fine(debugMessage);
	}
}
