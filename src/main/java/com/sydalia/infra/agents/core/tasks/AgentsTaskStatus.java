/*
 * Runs one status round. Agents are grouped by server and each group is polled in a task pool,
 * then each proxy receives the statuses of its agents, and finally sentry recovery runs. Each step
 * loads the agent list again on its own.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsController;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.sentry.SentryRecover;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPool;

import java.util.HashMap;

public class AgentsTaskStatus extends AgentsTask {

	@Override
	public void doWork() throws PssInternalException {
		// The scheduled run does not report errors; failed servers are only logged by
		// ServerAgents.
		doWork(false);
	}
	
	public void doWork(boolean reportErrors) throws PssInternalException {

		// Load all agents grouped by server
		HashMap<Integer, ServerAgents> servers = loadServers();

		// Send requests to servers
		sendRequests(reportErrors, servers);

		// update proxies
		updateProxies();

		// Sentry recovery
		SentryRecover sentryWatch = new SentryRecover();
		sentryWatch.doWork();
	}

	private void sendRequests(boolean reportErrors, HashMap<Integer, ServerAgents> servers) throws PssInternalException {
		// All tasks are queued before any wait, so servers are polled in parallel. The waits then
		// go in map order, and the pool is stopped after the last wait returns.
		TaskPool taskPool = AgentsController.createTaskPool("background-threads-pool-size");
		for (ServerAgents task : servers.values())
			taskPool.addTask(task);

		for (ServerAgents task : servers.values()) {
			// With reportErrors true, the first failed server met here throws and the remaining
			// waits are not done.
			task.waitUntilCompleted(reportErrors);
		}

		taskPool.stop(0);
	}

	private HashMap<Integer, ServerAgents> loadServers() throws PssInternalException {
		HashMap<Integer, ServerAgents> servers = new HashMap<Integer, ServerAgents>();

		// Load all agents
		Agents agents = new Agents();
		agents.loadAll();

		// for all agents
		for (AgentWithStatus agent : agents.getList()) {

			// find server task
			ServerAgents server = servers.get(agent.getServerId());
			// The first agent seen for a server id supplies the server name.
			if (server == null) {
				server = new ServerAgents(agent.getServerId(), agent.getServerName());
				servers.put(agent.getServerId(), server);
			}

			// add agent to server task
			server.add(agent);
		}
		return servers;
	}

	@Override
	protected String getName() {
		return "status";
	}

	/**
	 * One updater per proxy id. Each update logs and swallows its own failure, so one bad proxy
	 * does not stop the rest.
	 */
	private void updateProxies() throws PssInternalException {

		// Group agents by proxy
		HashMap<Integer, ProxyAgentsUpdater> proxiesUpdaters = new HashMap<Integer, ProxyAgentsUpdater>();
		Agents agents = new Agents();
		agents.loadAll();
		for (AgentWithStatus agent : agents.getList()) {
			ProxyAgentsUpdater proxyUpdater = proxiesUpdaters.get(agent.getProxyId());
			if (proxyUpdater == null) {
				proxyUpdater = new ProxyAgentsUpdater(agent.getProxyId());
				proxiesUpdaters.put(agent.getProxyId(), proxyUpdater);
			}
			proxyUpdater.addAgent(agent);
		}

		// update each proxy with its agents
		for (ProxyAgentsUpdater proxyAgentsUpdater : proxiesUpdaters.values())
			proxyAgentsUpdater.update();
	}
	
	public static void invoke() throws PssInternalException {
		new AgentsTaskStatus().doWork();
	}

}
