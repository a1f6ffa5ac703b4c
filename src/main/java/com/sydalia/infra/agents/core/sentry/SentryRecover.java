/*
 * Restarts stopped sentries on servers and stops retrying once a server keeps failing. Each doWork
 * loads the infrastructure product's agents. For each status still inside the cache TTL, it
 * restarts the sentry on the stopped-sentry fault and resets the server on START. Restart counts
 * sit in a static table keyed by server id. A server that passes the retry limit gets an empty
 * marker file under the broken folder, and no more restarts are sent while that file exists.
 */
package com.sydalia.infra.agents.core.sentry;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.jdom.Element;

public class SentryRecover {

	/**
	 * Restart count per server id; static so counts carry over between the new instances created
	 * on each status round.
	 */
	private static volatile Hashtable<Integer, Integer> m_faultCount = new Hashtable<Integer, Integer>();

	private static volatile long m_agentCacheTime;

	private static volatile long m_retriesBeforeBroken;

	/**
	 * Holds one empty file per server id; its presence blocks further restarts for that server.
	 */
	private static final String BROKEN_FOLDER = "./products/i3fp/sentry-recovery/broken/";

	/**
	 * Rereads both settings on every construction; if the registry lookup fails, both fall back to
	 * defaults together.
	 */
	public SentryRecover() {
		new File(BROKEN_FOLDER).mkdirs();
		try {
			m_agentCacheTime = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/sentry-recovery-cache-ttl");
			m_retriesBeforeBroken = QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/sentry-recovery-retries-before-broken");
		} catch (PssInternalException e) {
			m_agentCacheTime = 15 * 60 * 1000; // 15 Minutes default
			m_retriesBeforeBroken = 3;
		}
	}

	/**
	 * An exception from any single agent is caught outside the loop, so the remaining agents wait
	 * for the next run.
	 */
	public void doWork() {
		Agents agents;
		try {
			agents = new Agents(UiLanguage.DEFAULT);
			agents.loadAll();
			agents = agents.filterByProduct(RegisteredProductInfrastructure.PRODUCT_CODE);
			for (AgentWithStatus agent : agents.getList()) {
				SentryRecoveryLogger.getLogger().fine("Handling agent: " + agent.getAgentDescription());
				handleAgent(agent);
			}
		} catch (Exception e) {
			SentryRecoveryLogger.getLogger().warning("1002043", e);
		}
	}

	private void handleAgent(AgentWithStatus agent) throws Exception {
		AgentResponseStatus agentResponseStatus = agent.getStatus();

		// Stale statuses are ignored: a status taken at 10:00 with the default TTL is acted on
		// until 10:15.
		if (System.currentTimeMillis() < agentResponseStatus.getStatusTime() + m_agentCacheTime) {
			AgentStatus status = agentResponseStatus.getAgentStatus();
			SentryRecoveryLogger.getLogger().fine("Agent status: " + status.getCode());
			if (status.equals(AgentStatus.FAULT)) {
				if (agentResponseStatus.getDiagnostic() != null && agentResponseStatus.getDiagnostic().getCode() == 11501) {
					SentryRecoveryLogger.getLogger().fine("Handling stopped sentry");
					if (!isBrokenIndicationExists(agent.getServerId()))
						handleStoppedSentry(agent.getServerId());
				}
			} else if (status == AgentStatus.START) {
				clearFault(agent.getServerId());
			}
		}
	}

	/**
	 * The restart is sent before counting, so every call restarts. With three retries, calls one
	 * to three store counts 1 to 3, and the fourth sees 3 >= 3 and writes the broken file, after
	 * which handleAgent skips the server.
	 */
	private void handleStoppedSentry(int serverId) throws Exception {
		restartSentry(serverId);

		Integer count = m_faultCount.get(serverId);
		if (count != null) {
			SentryRecoveryLogger.getLogger().fine("Count is: " + count);
			if (count >= m_retriesBeforeBroken) {
				createBrokenIndication(serverId);
				m_faultCount.remove(serverId);
			} else {
				count++;
			}
		} else {
			count = new Integer(1);
		}
		m_faultCount.put(serverId, count);

	}

	private boolean isBrokenIndicationExists(int serverId) throws IOException {
		return new File(BROKEN_FOLDER + serverId).exists();
	}

	private void createBrokenIndication(int serverId) throws IOException {
		new File(BROKEN_FOLDER + serverId).createNewFile();
	}

	/**
	 * A START status resets the server: its count is removed and its marker deleted, so restarts
	 * resume on a later fault.
	 */
	private void clearFault(int serverId) throws IOException {
		if (m_faultCount.containsKey(serverId)) {
			m_faultCount.remove(serverId);
		}
		new File(BROKEN_FOLDER + serverId).delete();
	}

	private void restartSentry(int serverId) throws PssInternalException {
		Requestor requestor = new Requestor("in-start-sentry", "/server_id/" + serverId);
		requestor.addRequest("restart-sentry", new Element("restart-sentry"));
		requestor.sendRequests();
	}
}
