package com.sydalia.infra.registry.sync;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * <code>RegistrySyncLogger</code> provides the logger of the registry sync.
 * 
 */
public class RegistrySyncLogger
{

	private static Logger m_logger = null;

	/**
	 * Gets the logger.
	 * 
	 * @return the logger
	 */
	public static Logger getLogger()
	{
		// The logger is created on the first call and reused for all later calls.
		if (m_logger == null)
		{
			m_logger = LogService.loadLogger("com.sydalia.infra.registry.sync", null, "IN", "FP", null, null,
				false,
				null);
		}
		return m_logger;
	}

}
