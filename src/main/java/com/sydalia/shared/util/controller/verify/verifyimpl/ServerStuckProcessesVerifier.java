/*
 * Checks one non-Linux server for too many running processes. doTest records the server name and
 * calls verifyServerProcesses. That method probes the server's processes with a message code
 * chosen by the server's cached version, and keeps only installation processes. It throws
 * InfraException when the count exceeds a limit derived from the number of agents on the server.
 * StuckProcessesVerifier sets the server and both allowances through the setters, and the server
 * must be set before doTest.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.CachedAgents;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.os.types.OsTypeLinux;
import com.sydalia.infra.update.core.UpdatesCache;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.os.OsProcessesByAd;

public class ServerStuckProcessesVerifier extends AbstractVerifier
{
	/**
	 * The defaults of 6 per agent and 10 per server apply unless setPerAgent or setPerServer
	 * replaces them.
	 */
	private int m_perAgent = 6;
	private int m_perServer = 10;
	private DbServer m_server;

	public void setServer(DbServer dbServer)
	{
		m_server = dbServer;
	}

	public void setPerAgent(int amount)
	{
		m_perAgent = amount;
	}

	public void setPerServer(int amount)
	{
		m_perServer = amount;
	}

	/**
	 * @see AbstractVerifier#doTest(RuleStatus, TaskParameters)
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) throws Exception
	{
		status.put("SERVER", m_server.getName());
		verifyServerProcesses();
		// Either returns true or lets the exception from verifyServerProcesses propagate, so a
		// failing check surfaces as an exception rather than a false result.
		return true;
	}

	public void verifyServerProcesses() throws PssInternalException
	{
		// Linux servers are skipped and pass.
		if (m_server.getOsType() instanceof OsTypeLinux)
			return;
		String probeMessageCode = "ad-i3-processes-probe";
		UpdateVersion v901 = new UpdateVersion("9.0.1");
		// Servers whose cached version is below 9.0.1 are probed with the older message code; all
		// others keep the i3 code.
		if (UpdatesCache.getServersVersions(false).getServer(m_server).getVersion().isLowerThan(v901))
			probeMessageCode = "ad-processes-probe";
		OsProcessesByAd processes = new OsProcessesByAd(m_server, probeMessageCode);

		// don't count processes of 3rd party software
		processes.retainOnlyI3InstallationProcesses();
		AgentsLogger.getLogger().fine("processes on " + m_server.getName() + "\n" + processes.toString());
		int current = processes.size();
		// three processes are not counted against the allowed amount
		current -= 3;
		int allowed = getAllowedAmount(m_server);
		// With 2 agents and the default allowances, allowed is 2 * 6 + 10 = 22. 26 probed
		// processes become 23 after the subtraction and fail, while 25 become 22 and pass.
		if (current > allowed)
		{
			// The exception carries the server name, both counts and the process listing as
			// parameters for the report.
			InfraException e = new InfraException(null, "processes amount on server is too high");
			e.setErrorNumber(17530);
			e.setParameter("server", m_server.getName());
			e.setParameter("current", current);
			e.setParameter("allowed", allowed);
			e.setParameter("processes", processes.toString());
			throw e;
		}
	}

	/**
	 * @return how many processes are allowed on the server, according to its amount of agents
	 */
	private int getAllowedAmount(DbServer dbServer) throws PssInternalException
	{
		Agents agents;
		agents = CachedAgents.getAllAgents().filterByServer(dbServer.getId());
		// A server with no agents is still allowed m_perServer processes.
		return agents.getList().size() * m_perAgent + m_perServer;
	}
}
