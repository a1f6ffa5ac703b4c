/*
 * Controls listener agents on Unix servers whose installation code is "INBA", and provides static
 * helpers that AgentI3FocalPoint reuses through InterfaceAgentListener. A request first goes
 * through isAllowed. For a start, that step asks the user for credentials and stores them on the
 * request. For a stop, it asks for confirmation. prepareAndSendRequest then sends IVP and log
 * requests to the parent class through prepareAndSendRequestSuper. For start and stop it runs a
 * start script over a server connection or sends shutdown messages. For every request other than
 * IVP and log, it returns a status built from a ping. Ping-style messages address the agent by the
 * alias "/server_id/" plus the server id.
 */
package com.sydalia.infra.agents.core.agent;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.AgentRequestIvp;
import com.sydalia.infra.agents.core.request.AgentRequestLog;
import com.sydalia.infra.agents.core.request.AgentRequestStart;
import com.sydalia.infra.agents.core.request.AgentRequestStatus;
import com.sydalia.infra.agents.core.request.AgentRequestStop;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.transport.ServerConnectionUnix;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.agents.AgentStatus;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.user.UserResponse;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequest;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestPredefinedDialog;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * The instance methods hand `this` to the static helpers, so one body of logic serves both this
 * class and AgentI3FocalPoint.
 */
public class AgentBa extends AgentPerServer implements InterfaceAgentListener {

	/**
	 * Compared with the row's installation code in isBasicListener, and returned as the product
	 * folder.
	 */
	private static final String INSTALLATION_CODE_BA = "INBA";

	// -------------------------------------------------------------------------------------------------
	@Override
	public void initializeAgent(Agents agents, Parameters row, ActionItems items) throws PssInternalException {
		super.initializeAgent(agents, row, items);
	}

	// -------------------------------------------------------------------------------------------------
	public static boolean isBasicListener(Parameters row) throws PssInternalException {
		// equals is called on the result of getInstallationCode(row), so that result must not be
		// null; any code other than INBA gives false.
		if (getInstallationCode(row).equals(INSTALLATION_CODE_BA))
			return true;

		return false;
	}

	@Override
	public String getProductFolder() {
		return INSTALLATION_CODE_BA;
	}

	@Override
	public boolean isAllowed(AgentRequest request, GuiApi guiApi, boolean forceCheckOfNonBlockingActionItems,
			LinkedList<Integer> ignoredBlockingActionItems) throws PssInternalException {
		// The parent checks run first. Only if they pass are the listener-specific start and stop
		// checks applied, and those checks may open dialogs.
		if (!super.isAllowed(request, guiApi, forceCheckOfNonBlockingActionItems, ignoredBlockingActionItems))
			return false;

		return isAllowed(this, request, guiApi);
	}

	// -------------------------------------------------------------------------------------------------
	public static boolean isAllowed(InterfaceAgentListener agent, AgentRequest request, GuiApi guiApi)
			throws PssInternalException {
		// Start and stop requests get their own checks; any other request type is allowed here.
		if (request instanceof AgentRequestStart) {
			return isAllowedStart(agent, request, guiApi);
		} else if (request instanceof AgentRequestStop) {
			return isAllowedStop(agent, guiApi);
		}

		return true;
	}

	// -------------------------------------------------------------------------------------------------
	private static boolean isAllowedStart(InterfaceAgentListener agent, AgentRequest request, GuiApi guiApi)
			throws PssInternalException {
		// Listeners on Windows machines are refused. Without a GUI the refusal is thrown as an
		// InfraException. With a GUI the user sees an OK notification and the method returns
		// false.
		if (agent.isWindowsMachine()) {
			UiMessage uiMessage = new UiMessage(11560,
					"not on Windows");
			uiMessage.setParameter("server", agent.getServerName());
			uiMessage.setParameter("proxy", agent.getProxyAlias());
			uiMessage.setParameter("installation-code", agent.getInstallationCode().getCode());
			if (!GuiApi.isGuiMode(guiApi))
				throw new InfraException(uiMessage);

			// now send info to user and ignore
			UiButtons buttons = new UiButtons();
			buttons.add(ButtonType.OK);
			NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);
			// The returned button is not inspected; the start is refused whichever button comes
			// back.
			guiApi.signalUserAction(userRequest, null).getButton();
			return false;
		}

		// A null result means there is no GUI or the user did not press OK, and both cases refuse
		// the start.
		Parameters parameters = getUserAndPasswordDialog(guiApi,
				11563, agent.getServerName(), agent.getProxyAlias());
		if (parameters == null)
			return false;

		// The dialog's user and password values are copied onto the start request, where
		// startAgent later reads them to open the server connection.
		String user = parameters.getParameterNotMandatory("user").getValue();
		String password = parameters.getParameterNotMandatory("password").getValue();

		// The cast holds because isAllowed calls this method only for AgentRequestStart.
		AgentRequestStart requestStart = (AgentRequestStart) request;
		requestStart.setUser(user);
		requestStart.setPassword(password);

		return true;
	}

	// -------------------------------------------------------------------------------------------------
	public static Parameters getUserAndPasswordDialog(GuiApi guiApi, int messageId, String serverName, String proxyName)
			throws PssInternalException {
		// Without a GUI there is no way to ask, so null is returned and callers treat it as a
		// refusal.
		if (!GuiApi.isGuiMode(guiApi))
			return null;

		UiMessage uiMessage = new UiMessage(messageId);
		uiMessage.setParameter("server", serverName);
		uiMessage.setParameter("proxy", proxyName);

		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.OK);
		buttons.add(ButtonType.CANCEL);

		// The predefined dialog "ba-user-password" is shown with OK and Cancel. Any button other
		// than OK, including Cancel, yields null.
		NotifyRequest userRequest = new NotifyRequestPredefinedDialog(buttons, uiMessage, "ba-user-password", null);
		UserResponse userResponse = guiApi.signalUserAction(userRequest, null);
		if (!userResponse.getButton().equals(ButtonType.OK))
			return null;

		return userResponse.getParameters();
	}

	// -------------------------------------------------------------------------------------------------
	private static boolean isAllowedStop(InterfaceAgentListener agent, GuiApi guiApi) throws PssInternalException {
		// Without a GUI a stop proceeds unconfirmed; with a GUI only a YES answer allows it.
		if (!GuiApi.isGuiMode(guiApi))
			return true;

		UiMessage uiMessage = new UiMessage(11561);
		uiMessage.setParameter("server", agent.getServerName());
		uiMessage.setParameter("installation-code", agent.getInstallationCode().getCode());

		UiButtons buttons = new UiButtons();
		buttons.add(ButtonType.YES);
		buttons.add(ButtonType.NO);

		NotifyRequest userRequest = new NotifyRequestMessageNotification(buttons, uiMessage);
		ButtonType button = guiApi.signalUserAction(userRequest, null).getButton();
		if (!button.equals(ButtonType.YES))
			return false;

		return true;
	}

	// -------------------------------------------------------------------------------------------------
	@Override
	public InputStream prepareAndSendRequestSuper(AgentRequest request) throws PssInternalException {
		// Lets the static helpers reach the parent's request handling, which a static method
		// cannot reach through super.
		return super.prepareAndSendRequest(request);
	}

	@Override
	public InputStream prepareAndSendRequest(AgentRequest request) throws PssInternalException {
		return prepareAndSendRequest(this, request);
	}

	// -------------------------------------------------------------------------------------------------
	public static InputStream prepareAndSendRequest(InterfaceAgentListener agent, AgentRequest request)
			throws PssInternalException {
		// IVP and log requests skip the listener logic and take the parent's normal path.
		if (request instanceof AgentRequestIvp || request instanceof AgentRequestLog)
			return agent.prepareAndSendRequestSuper(request);

		if (request instanceof AgentRequestStart)
			startAgent(agent, (AgentRequestStart) request);
		else if (request instanceof AgentRequestStop)
			stopAgent(agent);

		// Start and stop also end with a status query, so the caller receives the state after the
		// action. The 2-second sleeps in startListener and stopAgent run before this query.
		return getStatus(agent, request);
	}

	/**
	 * Repeats the Windows check of isAllowedStart, so a start request that reaches here without
	 * that check still fails. It then loads the proxy and the server by proxy and name to get the
	 * server id, full name and port for the connection.
	 */
	private static void startAgent(InterfaceAgentListener agent, AgentRequestStart request) throws PssInternalException {
		if (agent.isWindowsMachine())
			throw new InfraException(null, "Cannot control listener that is installed on Windows");

		DbProxy dbProxy = DbProxy.loadById(agent.getProxyId(), true);
		DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, agent.getServerName(), false, true);

		startListener(dbServer.getId(), dbServer.getFullName(), agent.getInstallationFolder(), request.getUser(),
				request.getPassword(), agent.getInstallationCode(), dbServer.getPort());
	}

	// -------------------------------------------------------------------------------------------------
	private static String getServerAlias(InterfaceAgentListener agent) {
		// For example, server id 7 gives "/server_id/7".
		return "/server_id/" + agent.getServerId();
	}

	// -------------------------------------------------------------------------------------------------
	private static String sendCommunicationMsgToAgent(InterfaceAgentListener agent, String serviceCode)
			throws PssInternalException {
		// Sends a PING body to the given service code and returns the whole reply as a string.
		// Unlike sendPing, it does not call setEncrypt and does not check the reply.
		ClientData data = new ClientData(new EnhancedString("PING").getInputStream());
		ClientRequestor requestor = new ClientRequestor(serviceCode, getServerAlias(agent));
		requestor.setTimeout(30000);
		data = requestor.sendAndReceive(data);
		InputStream in = data.getReturnedInputStream();
		String result = new EnhancedInputStream(in).loadToString();

		return result;
	}

	// -------------------------------------------------------------------------------------------------
	// pings once more after a non-connect failure before reporting an error
	private static String getStatusCode(InterfaceAgentListener agent) throws PssInternalException {
		// Becomes true after the first non-connect failure, so a second such failure throws. A
		// connect error on any attempt reports STOP at once, and a successful ping reports START.
		boolean gotException = false;
		while (true) {
			try {
				sendPing(agent);
				return AgentStatus.START.getCode();
			} catch (Exception e) {
				if (CommunicationConnectException.isConnectError(e))
					return AgentStatus.STOP.getCode();

				if (gotException) {
					InfraException agentsException = new InfraException(e,
							"failed getting i3 Listener status on " + agent.getServerName());
					// The server and installation-code parameters accompany error 11526.
					agentsException.setErrorNumber(11526);
					agentsException.setParameter("server", agent.getServerName());
					agentsException.setParameter("installation-code", agent.getInstallationCode().getCode());

					throw agentsException;
				}
			}

			gotException = true;
		}
	}

	// -------------------------------------------------------------------------------------------------
	private static InputStream getStatus(InterfaceAgentListener agent, AgentRequest request)
			throws PssInternalException {
		// If the ping succeeds, the listener answers, so the real status is requested through the
		// parent path. If the ping fails, a synthetic response is built instead, and getStatusCode
		// pings again, so one status check can make up to three pings.
		try {
			sendPing(agent);
		} catch (Exception e) {
			// A focal point still within its start timeout is reported as STARTING without being
			// pinged again.
			if ((agent instanceof AgentI3FocalPoint) && AgentI3FocalPoint.isBypassAsStarting(agent)) {
				String response = "+SUCCESS\n+STARTING";
				return new EnhancedString(response).getInputStream();
			}

			// The response is "+SUCCESS", a newline, then "+" and the status code, for example the
			// STOP code when the listener refuses connections.
			String response = "+SUCCESS\n+" + getStatusCode(agent);
			return new EnhancedString(response).getInputStream();
		}

		return agent.prepareAndSendRequestSuper(new AgentRequestStatus());
	}

	// -------------------------------------------------------------------------------------------------
	private static void sendPing(InterfaceAgentListener agent) throws PssInternalException {
		// Uses the service "in-ping-pong" without encryption. Any reply not starting with PONG is
		// thrown like any other failure.
		String ping = "PING";
		ClientData data = new ClientData(new EnhancedString(ping).getInputStream());
		ClientRequestor requestor = new ClientRequestor("in-ping-pong",
				"/server_id/" + agent.getServerId());
		requestor.setTimeout(30000);
		requestor.setEncrypt(false);
		data = requestor.sendAndReceive(data);
		EnhancedInputStream ein = new EnhancedInputStream(data.getReturnedInputStream());
		String result = ein.loadToString();
		if (!result.startsWith("PONG"))
			throw new InfraException(null, "the port is busy");
	}

	// -------------------------------------------------------------------------------------------------
	private static void stopSentry(InterfaceAgentListener agent) throws PssInternalException {
		sendStopRequest(agent, "in-stop-sentry");
	}

	// -------------------------------------------------------------------------------------------------
	private static void stopGui(InterfaceAgentListener agent) throws PssInternalException {
		sendStopRequest(agent, "in-stop-gui");
	}

	// -------------------------------------------------------------------------------------------------
	private static void sendStopRequest(InterfaceAgentListener agent, String msgCode) throws PssInternalException {
		// Connect errors are logged at fine level as expected and swallowed. Any other failure is
		// wrapped as a general stop error with the agent's resource parameters and rethrown.
		try {
			sendCommunicationMsgToAgent(agent, msgCode);
		} catch (Exception e) {
			if (!CommunicationConnectException.isConnectError(e)) {
				InfraException agentsException = new InfraException(e, "error stopping process");
				AgentResponse.wrapWithGenrealError(agentsException, agent.getResourceParameters(),
						new AgentRequestStop());
				throw agentsException;
			}

			AgentsLogger.getLogger().fine("expected error to stop the process", e);
		}
	}

	// -------------------------------------------------------------------------------------------------
	private static void stopListener(InterfaceAgentListener agent) {
		// Catches every exception, not only connect errors, so a stop always continues past this
		// step.
		try {
			sendCommunicationMsgToAgent(agent, "in-shutdown-listener");
		} catch (Exception e) {
			AgentsLogger.getLogger().fine("expected error while trying to stop the agent", e);
		}
	}

	// -------------------------------------------------------------------------------------------------
	private static void stopAgent(InterfaceAgentListener agent) throws PssInternalException {
		// Stops the GUI (focal point only), then the sentry, then the listener. A non-connect
		// failure in either of the first two aborts the stop before the listener is shut down.
		if (agent instanceof AgentI3FocalPoint)
			stopGui(agent);

		stopSentry(agent);

		stopListener(agent);

		EnhancedTime.sleep(2000L); // give sometime to actually stop
	}

	// -------------------------------------------------------------------------------------------------
	public static void startListener(Integer serverId, String serverFullName, String installationFolder, String user,
			String clearPassword, InstallationCode installationCode, int port) throws PssInternalException {
		// The BA installation code runs psin_start_ba.sh; every other code runs psin_start_i3.sh.
		String command;
		if (installationCode.equals(RegisteredProductInfrastructure.INSTALLATION_BA))
			command = "./psin_start_ba.sh";
		else
			command = "./psin_start_i3.sh";

		// The connection is opened with the user's clear-text credentials and is freed in finally
		// whether the commands succeed or fail.
		ServerConnectionUnix connection = new ServerConnectionUnix(serverId, serverFullName, user, clearPassword);
		try {
			// The script path is relative, so the cd into the installation folder must come first
			// on the same connection.
			connection.runCommandNoOutput("cd " + installationFolder);
			String result = connection.runCommand(command);
			AgentsLogger.getLogger().fine("output of telnet: " + result);
		} catch (Exception e) {
			InfraException agentsException = new InfraException(e, "failed starting i3 listener");
			// An existing error number and its parameters are kept. Only when the number reads -1
			// is 11527 set, with the server and installation code.
			if (agentsException.getErrorNumber() == -1) {
				agentsException.setErrorNumber(11527);
				agentsException.setParameter("server", serverFullName);
				agentsException.setParameter("installation-code", installationCode);
			}

			throw agentsException;
		} finally {
			connection.free();
		}

		EnhancedTime.sleep(2000L); // give sometime to actually start
	}
}
