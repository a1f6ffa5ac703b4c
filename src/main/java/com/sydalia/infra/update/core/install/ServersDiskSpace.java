package com.sydalia.infra.update.core.install;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.files.actions.CheckFreeSpace;
import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

/**
 * The disk space the updates of a session need on each server. The update classes report their
 * needs in the DISK_SPACE pass, and each server's total is checked against its free space once all
 * of its updates reported. Servers run in parallel, so the totals are kept under a lock.
 */
public class ServersDiskSpace
{
	private HashMap<Integer, Long> m_required = new HashMap<Integer, Long>();

	public synchronized void reportRequired(DbServer server, long required) throws PssInternalException
	{
		Long total = m_required.get(server.getId());
		m_required.put(server.getId(), (total == null ? 0 : total) + required);
	}

	public synchronized long getRequired(DbServer server) throws PssInternalException
	{
		Long total = m_required.get(server.getId());
		return total == null ? 0 : total;
	}

	/**
	 * Only the DISK_SPACE pass checks; a server that needs nothing is not contacted.
	 */
	public void check(UpdatesApplyParameters parameters, DbServer server) throws PssInternalException
	{
		if (!parameters.getMode().equals(UpdateClassMode.DISK_SPACE))
			return;
		long required = getRequired(server);
		if (required == 0)
			return;
		UpdateLogger.fine("server " + server.getName() + " requires " + required + " bytes");
		new CheckFreeSpace(parameters.getGuiApi(), server.getFullName(), server.getPort(), server.getInstallationFolder(), required).invoke();
	}
}
