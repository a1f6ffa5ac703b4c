/*
 * Creates two static loggers for action items on first use and caches them: a general one and a
 * history one. The history logger has its own name and a different final argument.
 */
package com.sydalia.infra.actionitem;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class ActionItemLogger {

	private static Logger m_log = null;
	private static Logger m_historyLogger = null;
	
	public static Logger getLogger() {
		if (m_log == null)
			m_log = LogService.loadLogger("com.sydalia.infra.actionitem", null, "IN", "FP", null, null, false, null);
		return m_log;
	}
	
	public static Logger getHistoryLogger() {
		if (m_historyLogger == null)
			m_historyLogger = LogService.loadLogger("com.sydalia.infra.actionitem.history", null, "IN", "FP", null, null, false, "infra.action.items");
		return m_historyLogger;
	}
}
