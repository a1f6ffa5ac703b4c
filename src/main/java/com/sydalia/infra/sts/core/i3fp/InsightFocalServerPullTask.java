/*
 * Every method here has an empty body, so calling any of them has no effect.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.shared.exception.PssInternalException;

public class InsightFocalServerPullTask {

	public static void sendNewDataNotification() throws PssInternalException {
	}

	public static synchronized void notifyNewData() throws PssInternalException {
	}

	public static synchronized void clearCache() {
	}
}
