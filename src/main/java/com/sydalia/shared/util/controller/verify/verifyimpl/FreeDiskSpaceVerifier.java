/*
 * Passes when the free space at a path on the given server, in kilobytes, is at least a configured
 * minimum. The server defaults to 127.0.0.1. The inputs and the measured free space are all
 * written to the status.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.files.FilesHandler;

public class FreeDiskSpaceVerifier extends AbstractVerifier {

	protected long m_minimumThreshold;
	protected String m_serverName;
	protected String m_path;

	public void init(Conf configuration) throws Exception {
		super.init(configuration);
		m_minimumThreshold = configuration.getLong("minimum-threshold");
		m_serverName = configuration.getString("server-name", "127.0.0.1");
		m_path = configuration.getString("path");

	}

	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception {
		status.put("SERVER_NAME", m_serverName);
		status.put("PATH", m_path);
		status.put("MINIMUM_THRESHOLD", new Long(m_minimumThreshold));
		try {
			FilesHandler handler = new FilesHandler(m_serverName);
			long free = handler.freeSpaceKilobytes(m_path);
			status.put("FREE_DISK_SPACE", new Long(free));
			// Equality passes: free 1024 with a threshold of 1024 gives true.
			boolean result = free >= m_minimumThreshold;
			// The message is written even when the check passes, so its presence alone does not
			// mean the check failed.
			status.put("FREE_DISK_SPACE_ERROR",
					"There is not enough disk space. " + "Current free disk space is "
							+ free
							+ " Kilobytes , while the minimum disk space required is "
							+ m_minimumThreshold + " Kilobytes.");
			return result;
		} catch (Exception x) {
			// The exception is recorded and then rethrown, so the caller still sees it.
			status.put("FREE_DISK_SPACE_ERROR", x);
			throw x;
		}

	}
}
