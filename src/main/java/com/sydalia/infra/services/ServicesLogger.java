/*
 * Creates one Logger for the services package on the first getLogger call and returns that cached
 * instance on every later call.
 */
package com.sydalia.infra.services;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class ServicesLogger {
	
	private static Logger m_logger = null;

	public static Logger getLogger() {
		if (m_logger == null) {
			m_logger = LogService.loadLogger("com.sydalia.infra.services", null, "IN", "INBA", null, null, false, null);
		}

		return m_logger;
	}

}
