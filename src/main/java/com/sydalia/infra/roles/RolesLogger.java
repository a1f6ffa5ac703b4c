/*
 * Loads the roles logger on its first call and returns that stored instance on later calls.
 */
package com.sydalia.infra.roles;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class RolesLogger
{
	private static Logger m_log           = null;

	public static Logger getLogger()
	{
		if (m_log == null)
		{
			m_log = LogService.loadLogger("com.sydalia.infra.roles", null, "IN", "FP", null, null, false, null);
		}
		return m_log;
	}
}
