/*
 * Gives the informer package one lazily created shared Logger.
 */
package com.sydalia.infra.informer;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class InformerLogger {

	private static volatile Logger m_logger = null;

	private static synchronized void getLoggerSynced() {
		if (m_logger == null) {
			m_logger = LogService.loadLogger("com.sydalia.infra.informer", null, "IN", 
					"FP", null, null, false, null);
		}
	}
	
	/**
	 * Double-checked locking: the volatile field lets callers skip the lock once set, and the
	 * synchronized re-check creates the logger once.
	 */
	public static Logger getLogger() {
		if (m_logger == null){
			getLoggerSynced();
		}
		return m_logger;
	}
	
}
