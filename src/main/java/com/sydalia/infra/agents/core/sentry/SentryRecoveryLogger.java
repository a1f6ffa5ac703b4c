/*
 * Creates the sentry-recovery logger on first request and returns that same instance on later
 * calls.
 */
package com.sydalia.infra.agents.core.sentry;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class SentryRecoveryLogger {

	private static Logger log = null;

	public static Logger getLogger() {
		if (log == null) {
			log = LogService.loadLogger("com.sydalia.infra.agents.sentry", null, "IN", "FP", null, null, false, null);
		}
		return log;
	}

}
