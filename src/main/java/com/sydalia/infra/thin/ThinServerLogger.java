package com.sydalia.infra.thin;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * The loggers of the thin-client server side: the server log, and the audit log of the client
 * requests. Each is loaded on first use and then reused.
 */
public class ThinServerLogger {
	private static Logger m_log = null;
	private static Logger m_audit = null;

	public static synchronized Logger getLogger() {
		if (m_log == null)
			m_log = LogService.loadLogger("com.sydalia.infra.thin.server", null, "IN", "FP", null, null, false, null);
		return m_log;
	}

	public static synchronized Logger getAudit() {
		if (m_audit == null)
			m_audit = LogService.loadLogger("com.sydalia.infra.thin.audit", null, "IN", "FP", null, null, false, null);
		return m_audit;
	}
}
