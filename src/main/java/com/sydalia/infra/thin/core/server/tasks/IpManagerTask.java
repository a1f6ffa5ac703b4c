/*
 * Calls IpsManager.getInstance().reset() only when ThinServerListener.isRequired() is true. Any
 * Exception is logged as a warning instead of propagating out of run.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.server.ThinServerListener;
import com.sydalia.infra.thin.core.server.security.IpsManager;

public class IpManagerTask implements Runnable {

	@Override
	public void run() {
		try {
			if (!ThinServerListener.isRequired()) {
				return;
			}
			IpsManager.getInstance().reset();
		} catch (Exception e) {
			ThinServerLogger.getLogger().warning("1000021", "reset ips failed", null, e);
		}
	}

}
