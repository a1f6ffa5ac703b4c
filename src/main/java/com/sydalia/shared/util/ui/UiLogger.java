/*
 * Lazily loads one logger for UI messages and caches it in a static field. The first call loads it
 * from LogService, and later calls return the same instance.
 */
package com.sydalia.shared.util.ui;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class UiLogger {

	private static Logger m_logger = null;

	/***************************************************************************
	 * 
	 * @return the logger associated with the ui messages
	 **************************************************************************/
	public static Logger getLogger() {
		if (m_logger == null) {
			m_logger = LogService.loadLogger("com.sydalia.shared.util.ui", null, "IN", "INBA", null, null, false, null);
		}
			
		return m_logger;
	}
}
