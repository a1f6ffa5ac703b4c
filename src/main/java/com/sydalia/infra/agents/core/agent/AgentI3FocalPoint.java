/*
 * A listener agent for focal point installations that reuses AgentBa's static start, stop and
 * status logic by passing itself as an InterfaceAgentListener. On the main thread, initialization
 * checks whether the server has the main installation type. Such an agent refuses start and stop
 * requests and disallows control; others get the PROXY constant as display name. Each start
 * request records its time in a static map keyed by agent key. AgentBa.getStatus consults this map
 * through isBypassAsStarting and reports STARTING instead of a failed ping until a registry
 * timeout passes.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.AgentRequestStart;
import com.sydalia.infra.agents.core.request.AgentRequestStop;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

public class AgentI3FocalPoint extends AgentPerServer implements InterfaceAgentListener {

	/**
	 * Set true only on the main thread when the server has the main type installed; otherwise it
	 * stays false.
	 */
	private boolean m_isMain;

	// start request time per agent key
	private static HashMap<String, Long> m_startTimes = new HashMap<String, Long>();

	// -------------------------------------------------------------------------------------------------
	@Override
	public void initializeAgent(Agents agents, Parameters row, ActionItems items) throws PssInternalException {
		super.initializeAgent(agents, row, items);

		m_isMain = false;
		// Outside the main thread the database check is skipped, so m_isMain stays false and the
		// display name is unchanged.
		if (MainThread.isMainThread()) {
			DbServer dbServer = DbServer.loadById(getServerId(), true);
			if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalled(dbServer, false))
				m_isMain = true;
			else {
				// change display name
				m_installationName = new UiMessageConstants(agents.getLanguage()).getConstantSafe("PROXY");
			}
		}
	}

	@Override
	public boolean isAllowControl() throws PssInternalException {
		// A main server cannot be controlled through this agent.
		if (m_isMain)
			return false;
		else
			return true;
	}

	// -------------------------------------------------------------------------------------------------
	public static boolean isI3FocalPoint(Parameters row) throws PssInternalException {
		// Both the FOCAL installation code and the infrastructure product code must match. The
		// codes are compared from the constant side, so a null value from the row gives false.
		if (InstallationCode.FOCAL.equals(getInstallationCode(row))
				&& RegisteredProductInfrastructure.PRODUCT_CODE.equals(getProductCode(row)))
			return true;

		return false;
	}

	@Override
	public boolean isAllowed(AgentRequest request, GuiApi guiApi, boolean forceCheckOfNonBlockingActionItems,
			LinkedList<Integer> ignoredBlockingActionItems) throws PssInternalException {
		// The main-server block runs before the parent checks, so a refused request never reaches
		// them.
		if (blockMainControl(request, guiApi))
			return false;

		if (!super.isAllowed(request, guiApi, forceCheckOfNonBlockingActionItems, ignoredBlockingActionItems))
			return false;

		return AgentBa.isAllowed(this, request, guiApi);
	}

	// -------------------------------------------------------------------------------------------------
	private boolean blockMainControl(AgentRequest request, GuiApi guiApi) throws PssInternalException {
		if (!m_isMain)
			return false;

		boolean block = false;
		// Only start and stop are blocked; status and other requests pass even for a main server.
		if (request instanceof AgentRequestStart)
			block = true;

		if (request instanceof AgentRequestStop)
			block = true;

		if (!block)
			return false;

		UiMessage uiMessage = new UiMessage(11562, "cannot control the main");

		// Without a GUI the refusal is thrown; with a GUI the user is notified and the method
		// returns true, which refuses the request.
		if (!GuiApi.isGuiMode(guiApi))
			throw new InfraException(uiMessage);

		// now send info to user and ignore
		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);
		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);
		guiApi.signalUserAction(userRequest, null).getButton();
		return true;
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public InputStream prepareAndSendRequest(AgentRequest request) throws PssInternalException {
		// Only start requests record a time, replacing any earlier entry for the same key. A stop
		// leaves the entry in place, so a failed ping after a stop within the timeout still
		// reports STARTING.
		if (request instanceof AgentRequestStart || request instanceof AgentRequestStop)
			if (request instanceof AgentRequestStart)
				m_startTimes.put(getKey(false), System.currentTimeMillis());

		return AgentBa.prepareAndSendRequest(this, request);
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public InputStream prepareAndSendRequestSuper(AgentRequest request) throws PssInternalException {
		return super.prepareAndSendRequest(request);
	}

	// -------------------------------------------------------------------------------------------------
	public static boolean isBypassAsStarting(InterfaceAgentListener agent) throws PssInternalException {
		// For example, with a registry timeout of 60000, a start recorded 45000 ms ago gives true
		// and one 70000 ms ago gives false. An agent with no recorded start gives false.
		Long startTime = m_startTimes.get(agent.getKey(false));
		if (startTime == null)
			return false;

		long timeout = QuickRegistry
				.getValueLong("/registry/products/infrastructure/agents/settings/i3fp-start-timeout-milliseconds");
		if (System.currentTimeMillis() - startTime > timeout)
			return false;

		return true;
	}
}
