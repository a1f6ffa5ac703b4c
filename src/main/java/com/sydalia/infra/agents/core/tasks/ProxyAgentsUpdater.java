/*
 * Carries the agent status cache between the main side and a proxy. On the sending side, an
 * instance built for one proxy collects that proxy's agents and posts their statuses as an
 * update-agents-cache request. On the receiving side, doWork handles that request by writing each
 * reported status into the locally loaded agents without querying them. The no-argument
 * constructor leaves the proxy and agent list unset, so it fits only the receiving role.
 */
package com.sydalia.infra.agents.core.tasks;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Element;

public class ProxyAgentsUpdater implements InterfaceRequestXml {

	public static final String REQUEST_CODE = "update-agents-cache";

	private DbProxy m_proxy;

	private Agents m_agents;

	public ProxyAgentsUpdater(int proxyId) throws PssInternalException {
		m_proxy = DbProxy.loadById(proxyId, true);
		m_agents = new Agents();
	}

	public ProxyAgentsUpdater() {

	}

	public void addAgent(AgentWithStatus agent) throws PssInternalException {
		m_agents.addAgent(agent);
	}

	/**
	 * Update the proxy with the agents status cache.
	 * 
	 * @throws PssInternalException
	 */
	public void update() throws PssInternalException {
		// Failures are logged with the proxy alias and swallowed, so callers looping over proxies
		// keep going.
		try {
			updateWorker();
		} catch (Exception e) {
			AgentsLogger.getLogger().warning("1001601", "failed updating proxy", new Object[] { m_proxy.getAlias() }, e);
		}
	}

	public void updateWorker() throws PssInternalException {

		// Don't update proxy if the Focal server is down
		if (!ServerAgents.isServerOk(RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbServer(m_proxy).getId()))
			return;

		// update proxy
		Requestor requestor = new Requestor("in-agents-simple", m_proxy.getFullName(), m_proxy.getPort());
		requestor.addRequest(REQUEST_CODE, getInput());
		requestor.sendRequests();
	}

	private Element getInput() throws PssInternalException {
		Element root = new Element("root");
		for (AgentWithStatus agent : m_agents.getList()) {
			AgentResponseStatus status = agent.getStatus();
			// Only statuses that were actually sampled (non-zero time) and carry no result error
			// are sent; an agent never polled is left out.
			if (status.getStatusTime() != 0 && status.getResultError() == null) {
				Element agentStatusXml = status.toXml(false, true);
				root.addContent(agentStatusXml);
			}
		}
		return root;
	}

	public void doWork(Element request, Element response) throws Throwable {
		Agents agents = new Agents();
		agents.loadAll();
		for (Object obj : request.getChildren()) {
			Element agentXml = (Element) obj;
			saveAgentCache(agents, agentXml);
		}

	}

	private void saveAgentCache(Agents agents, Element agentXml) throws PssInternalException {
		String key = XMLUtility.getChildTextMandatory(agentXml, "AGENT_KEY");
		long time = XMLUtility.getChildTextMandatoryAsLong(agentXml, "STATUS_TIME_LONG");
		String status = XMLUtility.getChildTextMandatory(agentXml, "STATUS");
		// Rebuilds the status text in the same +SUCCESS form ServerAgents builds; for example,
		// STATUS START becomes "+SUCCESS\n+START\n". Missing AGENT_KEY, STATUS_TIME_LONG or STATUS
		// fails the mandatory reads above.
		String response = "+SUCCESS\n+" + status + "\n";
		AgentWithStatus agent = agents.getAgent(key, true);
		agent.updateStatusWithoutSendingRequest(response, time);
	}

	public InputStream getReturnedStream() throws Throwable {
		// No stream is returned with the reply.
		return null;
	}
}
