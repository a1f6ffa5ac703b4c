/*
 * Checks that agents are reachable and running for the aliases, server ids and agent ids in the
 * task parameters. For each alias and server id it keeps a lazily created I3CommunicationVerifier
 * that shares this verifier's cache settings, and it stops at the first failure. If those pass,
 * each listed agent id's status must equal START, and the agent list is reloaded when forced or
 * when the cache is not usable. getStatus works from caches, while forceGetStatus forces both the
 * sub-verifiers and the agent reload. Neither path calls doTest.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.tasks.ProxyAgentsUpdater;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;
import com.sydalia.shared.util.requests.Requestor;

import java.util.Hashtable;

import org.jdom.Element;

/**
 * 
 * AgentsVerifier :<br>
 * Used to test an agent status.<br>
 * 
 */
public class AgentsVerifier extends AbstractVerifier {

	/**
	 * Child verifiers keyed by alias, created on first request and then reused so that their own
	 * caches persist across calls.
	 */
	private volatile Hashtable<String, Verifier> m_verifiersByAlias = new Hashtable<String, Verifier>();
	/**
	 * Child verifiers keyed by server id, reused in the same way as the alias table.
	 */
	private volatile Hashtable<Integer, Verifier> m_verifiersByServerId = new Hashtable<Integer, Verifier>();
	/**
	 * Agent list shared across calls. It is replaced on refresh and loaded lazily on the first
	 * cached call.
	 */
	private Agents m_agents = null;

	@Override
	public boolean forceGetStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {

		boolean result = true;
		// Each failure returns at once, so result is true at the start of every iteration. Aliases
		// are checked before server ids, and agent ids only after all of these pass.
		for (String alias : taskParameters.getAliases()) {
			result = result && getVerifier(alias).forceGetStatus(status, taskParameters);
			if (!result) {
				return result;
			}
		}
		for (Integer serverId : taskParameters.getServersIds()) {
			result = result && getVerifier(serverId).forceGetStatus(status, taskParameters);
			if (!result) {
				return result;
			}
		}
		// Reached only when every alias and server check passed; force=true makes the agent list
		// reload.
		result = getAgentsStatus(status, taskParameters, true);
		return result;
	}

	/**
	 * Sends a "get-agents-status" request carrying the focal proxy's id and feeds the returned
	 * rowset to ProxyAgentsUpdater. Any Throwable is swallowed, so a failed refresh does not fail
	 * the check and leaves statuses as they were loaded.
	 */
	private void updateStatusCache() {

		try {

			Requestor requestor = new Requestor("in-agents-simple", "/main" );
			
			Element requestData = new Element("req");
			
			String proxyId = Integer.toString(RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb().getId());
			requestData.addContent(new Element("source-proxy").setText(proxyId));

			requestor.addRequest("get-agents-status", requestData);
			
			ProxyAgentsUpdater agentsUpdater = new ProxyAgentsUpdater();
			
			Element response = requestor.sendRequests();
			Element responseRowSet = response.getChild("response").getChild("rowset");
			Element emptyRequestData = new Element("requests");
			
			agentsUpdater.doWork(responseRowSet, emptyRequestData);
		} 
		catch (Throwable x) {}
	}

	@Override
	public boolean getStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException {

		boolean result = true;
		for (String alias : taskParameters.getAliases()) {
			result = result && getVerifier(alias).getStatus(status, taskParameters);
			if (!result) {
				return result;
			}
		}
		for (Integer serverId : taskParameters.getServersIds()) {
			result = result && getVerifier(serverId).getStatus(status, taskParameters);
			if (!result) {
				return result;
			}
		}
		result = getAgentsStatus(status, taskParameters, false);
		return result;
	}

	/**
	 * With no agent ids, returns true without loading anything. A forced call, or a cache that is
	 * not usable, reloads all agents, refreshes statuses unless inI3FP is set, and stamps
	 * m_lastUpdateTime. Otherwise an already loaded list is reused.
	 */
	private boolean getAgentsStatus(RuleStatus status, TaskParameters taskParameters, boolean force) {

		boolean result = true;
		if (taskParameters.getAgentIds().size() > 0) {
			try {
				if (force || !useCache()) {
					m_agents = new Agents();
					m_agents.loadAll();
					if (!CommunicationForI3FP.inI3FP) {
						updateStatusCache();
					} 
					m_lastUpdateTime = System.currentTimeMillis();
				}
				// Covers the first cached call, when no list has been loaded yet.
				if (m_agents == null) {
					m_agents = new Agents();
					m_agents.loadAll();

				}

				for (String agentId : taskParameters.getAgentIds()) {
					AgentWithStatus agent = m_agents.getAgent(agentId, true);
					// ALIAS is overwritten for each agent, so after a failure it names the failing
					// agent and on success it names the last one.
					status.put("ALIAS", agent.getAgentDescription());

					result = result && isAgentStatusOk(status, taskParameters, agent.getStatus().getAgentStatus());
					if (!result) {
						break;
					}
				}
			} catch (Exception e) {
				// Any exception, including a failed agent lookup, is recorded and makes the check
				// fail.
				status.addException(e);
				return false;
			}
		}
		return result;
	}

	/**
	 * Subclasses may override this to accept other statuses.
	 */
	protected boolean isAgentStatusOk(RuleStatus status, TaskParameters taskParameters, AgentStatus agentStatus) throws PssInternalException {
		return agentStatus.equals(AgentStatus.START);
	}

	@Override
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters) {

		return false;
	}

	protected Verifier getVerifier(String key) throws PssInternalException {

		Verifier verifier = m_verifiersByAlias.get(key);
		if (verifier == null) {
			verifier = createNewVerifier(key);
			m_verifiersByAlias.put(key, verifier);
		}
		return verifier;
	}

	/**
	 * The int is boxed to Integer for the table lookup.
	 */
	protected Verifier getVerifier(int serverId) throws PssInternalException {

		Verifier verifier = m_verifiersByServerId.get(serverId);
		if (verifier == null) {
			verifier = createNewVerifier(serverId);
			m_verifiersByServerId.put(serverId, verifier);
		}
		return verifier;
	}

	/**
	 * The new verifier takes this instance's cache settings and connect-timeout flag.
	 */
	private Verifier createNewVerifier(int serverId) throws PssInternalException {

		I3CommunicationVerifier verifier = new I3CommunicationVerifier();
		verifier.setCacheSettings(this); 
		verifier.setServerId(serverId);
		verifier.setConnectTimeOut(m_setConnectTimeOut);
		return verifier;
	}

	private Verifier createNewVerifier(String alias) throws PssInternalException {

		I3CommunicationVerifier verifier = new I3CommunicationVerifier();
		verifier.setCacheSettings(this);
		verifier.setAlias(alias);
		verifier.setConnectTimeOut(m_setConnectTimeOut);
		return verifier;
	}
}
