/*
 * Calls AuditLog.dump() only when ThinServerListener.isRequired() is true. Any Exception is logged
 * as a warning instead of propagating out of run.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.infra.thin.core.server.security.AuditLog;

public class AuditTask implements Runnable {

	@Override
	public void run() {
		try {
			if (!ThinServerListener.isRequired()) {
				return;
			}
			AuditLog.dump();
		} catch (Exception e) {
			ThinServerLogger.getLogger().warning("1000024", "audit failed", null, e);
		}
	}

}
