package com.sydalia.infra.cluster;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Top level class for all Cluster subsystems loggers.
 */

public class ClusterLogger {

	private static Logger m_logger = null;

	/**
	 * Loads the cluster shared library logger.
	 * 
	 * @return The logger.
	 */

	public static Logger getSharedLogger() {

		// The logger is loaded on the first call only. Later calls return the same instance.
		if (m_logger == null) {
			m_logger = LogService.loadLogger("com.sydalia.infra.cluster.shared", null, "IN", "INBA", null, null, false, "infra.setup");
		}

		return m_logger;

	}

}
