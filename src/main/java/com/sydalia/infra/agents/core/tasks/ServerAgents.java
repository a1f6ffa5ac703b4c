/*
 * Polls the agents of one server in a single request and records the result on each agent. A
 * status round creates one instance per server, runs it on a pool thread and blocks in
 * waitUntilCompleted. run always sets the completion flag and wakes waiters, and keeps any failure
 * in m_error for the waiter. If the controller says the server cannot run agents work, or its
 * listener cannot be reached, every agent is marked UNKNOWN instead of being sampled.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.CachedAgents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.AgentRequestStatus;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Document;
import org.jdom.Element;

public class ServerAgents implements Runnable {

	private static final String TTL = "agent-status-cache-ttl";

	private String m_serverName;

	private int m_serverId;

	/**
	 * Written by the pool thread in run and read by the waiting thread; waits are done on this
	 * object's monitor.
	 */
	private boolean m_completed = false;

	/**
	 * The failure from doWork, kept for waitUntilCompleted to rethrow when errors are reported.
	 */
	private Throwable m_error = null;

	private Agents m_agents;

	public ServerAgents(int serverId, String serverName) throws PssInternalException {
		m_serverId = serverId;
		m_serverName = serverName;
		m_agents = new Agents();
	}

	public void add(AgentWithStatus agent) throws PssInternalException {
		m_agents.addAgent(agent);
	}

	public void run() {
		try {
			doWork();
		} catch (Throwable e) {
			m_error = e;
			AgentsLogger.getLogger().log(Level.WARNING, "1001607", "server agents status failure", new Object[] { m_serverName }, e);
		} finally {
			// Set in finally so the waiter is released whether doWork succeeded or threw.
			m_completed = true;
			synchronized (this) {
				this.notifyAll();
			}
		}
	}

	public void waitUntilCompleted(boolean reportErrors) throws PssInternalException {
		// Rechecks the flag after every wake, so an interrupt or early wake just waits again. It is
		// checked again under the lock, so a notify sent before the wait is not missed.
		while (!m_completed) {
			synchronized (this) {
				try {
					if (!m_completed)
						wait();
				} catch (InterruptedException e) {
					continue;
				}
			}
		}
		if (reportErrors && m_error != null)
			throw new InfraException(m_error, "error in task");
	}

	/**
	 * Asks the shared Controller whether the Agents task may run on this server;
	 * ProxyAgentsUpdater also uses it for the Focal server.
	 */
	public static boolean isServerOk(int serverId) throws PssInternalException {
		TaskParameters taskParameters = new TaskParameters();
		taskParameters.addServer(serverId);
		return Controller.getInstance().canRun("Agents", taskParameters);
	}

	private void doWork() throws PssInternalException {
		AgentsLogger.getLogger().fine("server " + m_serverName + " starting");

		// Don't invoke if the target server is down
		if (!isServerOk(m_serverId)) {
			updateAllAgentsToUnknown();
			return;
		}

		// send request and receive response
		AgentsLogger.getLogger().fine("server " + m_serverName + " ok - sampling agents");
		try {
			Element result = sendRequest();
			analyzeResponse(result);
		} catch (Exception e) {
			// Any failure, including a rethrown connect error, leaves here wrapped with the server
			// name and is recorded by run.
			throw new InfraException(e, "error handling server " + m_serverName);
		}
		AgentsLogger.getLogger().fine("server " + m_serverName + " done");
	}

	private Document prepareRequest() throws PssInternalException {

		// create request
		Element request = new Element("request");

		// append time to live
		long ttl = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings" + "/" + TTL);
		// The registry TTL travels with the request as its first child, before the per-agent
		// entries.
		request.addContent(new Element(TTL).setText(Long.toString(ttl)));

		// Append agents
		AgentRequest status = new AgentRequestStatus();
		for (AgentBase agent : m_agents.getList())
			request.addContent(agent.prepareAgentRequest(status));

		// return request document
		return new Document(request);
	}

	private Element sendRequest() throws PssInternalException {
		ClientRequestor requestor = new ClientRequestor("in-server-agents-status", "/server_id/" + m_serverId);
		try {
			ClientData data = requestor.sendAndReceive(new ClientData(prepareRequest()));
			return new XmlBuilderTraced(data.getReturnedInputStream()).getRoot();
		} catch (CommunicationConnectException e) {
			// Listener unreachable - mark the agents unknown and the listener down
			updateAllAgentsToUnknown();
			DbServer dbServer = DbServer.loadById(m_serverId, true);
			updateListenerDown(dbServer);
			// Rethrown after marking, so doWork still reports the server as failed.
			throw e;
		}
	}

	/**
	 * Marks the listener down by storing a STOP status, timed now, on the first
	 * infrastructure-product agent cached for that server; getFirst throws if the cache holds
	 * none.
	 */
	public static void updateListenerDown(DbServer dbServer) throws PssInternalException {
		AgentWithStatus agent = CachedAgents.getAllAgents().filterByServer(dbServer.getId()).filterByProduct(RegisteredProductInfrastructure.PRODUCT_CODE).getList()
				.getFirst();

		// create status to put in cache
		String status = "+SUCCESS\n" + "+STOP\n";

		agent.updateStatusWithoutSendingRequest(status, System.currentTimeMillis());

	}

	private void analyzeResponse(Element response) throws PssInternalException {

		// The whole answer is checked for errors before any child is read.
		XmlAnswer.checkNoErrorAllLevels(response);

		// Run all over responses
		for (Object obj : response.getChildren()) {
			Element agentXml = (Element) obj;
			analyzeResponseAgent(agentXml);
		}
	}

	private void analyzeResponseAgent(Element response) throws PssInternalException {

		// Extract information from response
		String psControlResult = response.getChildText("STATUS");
		// Entries without STATUS are skipped. If STATUS is present but STATUS_TIME_LONG is missing
		// or not numeric, parseLong throws, and doWork wraps that error.
		if (psControlResult == null) {
			return;
		}
		long statusTime = Long.parseLong(response.getChildText("STATUS_TIME_LONG"));

		// Update agent's status information
		AgentWithStatus agent = m_agents.getAgentByKey(response);
		agent.updateStatusWithoutSendingRequest(psControlResult, statusTime);
	}

	private void updateAllAgentsToUnknown() throws PssInternalException {
		// for all agents in this server
		long now = System.currentTimeMillis();
		String result = "+SUCCESS\n" + "+UNKNOWN\n";
		for (AgentWithStatus agent : m_agents.getList())
			agent.updateStatusWithoutSendingRequest(result, now);
	}

}
