/*
 * Wraps one agent so that code on any thread can start it, stop it, query its status or run an ivp
 * check on it. Each constructor that takes ids, names or codes resolves an installation id and,
 * optionally, an instance id, then passes them to init. When the caller is not the main thread,
 * init translates those ids through the local server's proxy. It then builds a key and finds the
 * agent in a freshly loaded Agents set. Start, stop and status calls pass through
 * controlAndWaitForStatus: it checks isAllowed, updates GUI progress, sends a
 * "perform-agent-request" through a Requestor, and can then poll getStatus until the status
 * matches or a timeout passes. Agent calls are wrapped in blocks that force the main-thread flag
 * on and restore it in finally from the value captured at construction. The setters and
 * addIgnoredBlockingActionItem change how later calls behave, so they must be called before the
 * control methods they should affect.
 */
package com.sydalia.shared.util.agents;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.request.AgentRequestIvp;
import com.sydalia.infra.agents.core.request.AgentRequestStart;
import com.sydalia.infra.agents.core.request.AgentRequestStatus;
import com.sydalia.infra.agents.core.request.AgentRequestStop;
import com.sydalia.infra.agents.core.response.AgentResponseIvp;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbUser;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

import java.util.LinkedList;

import org.jdom.Element;

public class Agent
{
	/**
	 * The agent every control call works on; set by a constructor, either directly or through the
	 * lookup in init.
	 */
	private AgentBase m_agent;
	/**
	 * When true, failures from the permission check, the send, the wait and the status retry loop
	 * come back as null or a silent return instead of an exception; it is read at call time.
	 */
	private boolean m_ignoreControlErrors = false;
	/**
	 * Passed unchanged to isAllowed on every control request.
	 */
	private boolean m_forceCheckOfNonBlockingActionItems = false;
	/**
	 * Main-thread flag captured at construction; every block in this class that forces the flag on
	 * restores it to this value in its finally clause.
	 */
	private boolean m_isMainThread;
	/**
	 * Resource ids handed to isAllowed on every control request; add appends, so duplicates are
	 * kept.
	 */
	private LinkedList<Integer> m_ignoredBlockingActionItems = new LinkedList<Integer>();

	// -------------------------------------------------------------------------------------------------------------------------------------------
	private void init (final int installationId, final boolean instanceIncluded, final int instanceId) throws PssInternalException
	{
		// Captured before the flag is forced on, so that the finally clause can restore the
		// caller's state.
		m_isMainThread = MainThread.isMainThread(); // becuase we change the thread to be main for the duration of this call.
		final DbServer localServer = new SiteConfigParms().getLocalDbServer();
		try
		{
			// Forced on so that the proxy-id translation and the Agents lookup below run as the
			// main thread.
			MainThread.setMainThread(true); // because we can be called from non-main thread
			int instInstallationId = installationId;
			int instInstanceId = instanceId;

			// A caller off the main thread passes ids as known to the local server's proxy; they
			// are translated to main ids here, while a main-thread caller's ids are used
			// unchanged.
			if (!m_isMainThread)
			{
				instInstallationId = DbProxyTranslatedId.loadByProxyAndProxyId(localServer.getProxy(), installationId, DbInstallation.class.getSimpleName(), true).getIdMain();
				if (instanceIncluded)
					instInstanceId = DbProxyTranslatedId.loadByProxyAndProxyId(localServer.getProxy(), instanceId, DbInstance.class.getSimpleName(), true).getIdMain();
			}

			AgentKeyCreator keyCreator;
			final Agents agents = new Agents();
			// All agents are loaded before the lookup, so getAgent can search the whole set by
			// key.
			agents.loadAll();

			// The key form must match how the agent was registered: per instance when an instance
			// id was given, per installation otherwise.
			if (instanceIncluded)
				keyCreator = new AgentKeyCreator(instInstallationId, instInstanceId);
			else
				keyCreator = new AgentKeyCreator(instInstallationId);

			m_agent = agents.getAgent(keyCreator.getAgentKey(), true);
		}
		finally
		{
			// Restores the captured flag even when translation or lookup throws.
			MainThread.setMainThread(m_isMainThread);
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final AgentBase agent)
	{
		m_agent = agent;
		m_isMainThread = MainThread.isMainThread();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final int installationId) throws PssInternalException
	{
		init(installationId, false, 0);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final int installationId, final int instanceId) throws PssInternalException
	{
		init(installationId, true, instanceId);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	private int getInstallationId (final DbServer dbServer, final String productCode, final String installationCode) throws PssInternalException
	{
		final RegisteredProducts products = RegisteredProducts.getInstance();
		final DbInstallation installation = DbInstallation.loadByServerProductAndType(dbServer, products.produceProduct(productCode), products.produceInstallationDynamic(installationCode), false, true);
		return installation.getId();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final String serverName, final String productCode, final String installationCode, final int instanceId) throws PssInternalException
	{
		MainThread.verifyNotMainThread();

		final DbServer dbServer = DbServer.loadByNameGlobal(serverName, false, true);
		init(getInstallationId(dbServer, productCode, installationCode), true, instanceId);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final DbServer server, final String productCode, final String installationCode, final int instanceId) throws PssInternalException
	{
		init(getInstallationId(server, productCode, installationCode), true, instanceId);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final String productCode, final String installationCode, final int instanceId) throws PssInternalException
	{
		final DbServer server = new SiteConfigParms().getLocalDbServer();
		init(getInstallationId(server, productCode, installationCode), true, instanceId);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final String serverName, final String productCode, final String installationCode) throws PssInternalException
	{
		MainThread.verifyNotMainThread();

		final DbServer dbServer = DbServer.loadByNameGlobal(serverName, false, true);
		init(getInstallationId(dbServer, productCode, installationCode), false, 0);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final DbServer server, final ComponentInstallationType type) throws PssInternalException
	{
		this(server, type.getProductCode(), type.getInstallationCode());
	}
	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final DbServer server, final ProductCode productCode, final InstallationCode installationCode) throws PssInternalException
	{
		this(server, productCode.getCode(), installationCode.getCode());
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final DbServer server, final String productCode, final String installationCode) throws PssInternalException
	{
		init(getInstallationId(server, productCode, installationCode), false, 0);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final DbProxy dbProxy, final String productCode, final String installationCode) throws PssInternalException
	{
		final RegisteredProducts products = RegisteredProducts.getInstance();
		final DbInstallation dbInstallation = DbInstallation.loadByProductAndType(dbProxy, products.produceProduct(productCode), products.produceInstallationDynamic(installationCode), false, true);
		init(dbInstallation.getId(), false, 0);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public Agent (final DbProxy dbProxy, final ComponentInstallationType type) throws PssInternalException
	{
		this(dbProxy, type.getProductCode().getCode(), type.getInstallationCode().getCode());
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void addIgnoredBlockingActionItem (final int resourceId)
	{
		m_ignoredBlockingActionItems.add(resourceId);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void start () throws PssInternalException
	{
		start(null);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void start (final GuiApi guiApi) throws PssInternalException
	{
		controlAndWaitForStatus(new AgentRequestStart(), false, 0, false, guiApi);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void setIgnoreControlErrors (final boolean ignoreControlErrors)
	{
		m_ignoreControlErrors = ignoreControlErrors;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void setForceCheckOfNonBlockingActionItems (final boolean forceCheckOfNonBlockingActionItems)
	{
		m_forceCheckOfNonBlockingActionItems = forceCheckOfNonBlockingActionItems;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void startAndWaitForStatus (final long timeoutMillis) throws PssInternalException
	{
		startAndWaitForStatus(timeoutMillis, null);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void startAndWaitForStatus (final long timeoutMillis, final GuiApi guiApi) throws PssInternalException
	{
		controlAndWaitForStatus(new AgentRequestStart(), true, timeoutMillis, false, guiApi);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void stop () throws PssInternalException
	{
		stop(null);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void stop (final GuiApi guiApi) throws PssInternalException
	{
		controlAndWaitForStatus(new AgentRequestStop(), false, 0, false, guiApi);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void stopAndWaitForStatus (final long timeoutMillis) throws PssInternalException
	{
		stopAndWaitForStatus(timeoutMillis, null);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void stopAndWaitForStatus (final long timeoutMillis, final GuiApi guiApi) throws PssInternalException
	{
		controlAndWaitForStatus(new AgentRequestStop(), true, timeoutMillis, false, guiApi);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void stopAndWaitForStatusGuiWrapper (final GuiApi guiApi, final long timeoutMillis) throws PssInternalException
	{
		controlAndWaitForStatusGuiWrapper(guiApi, timeoutMillis, true);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void startAndWaitForStatusGuiWrapper (final GuiApi guiApi, final long timeoutMillis) throws PssInternalException
	{
		controlAndWaitForStatusGuiWrapper(guiApi, timeoutMillis, false);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	private void controlAndWaitForStatusGuiWrapper (final GuiApi guiApi, final long timeoutMillis, final boolean stop) throws PssInternalException
	{
		// The logged text reads "stop (false)" for a start.
		AgentsLogger.getLogger().fine("stop (" + stop + ") for agent " + m_agent.getAgentDescription());
		while (true)
		{
			try
			{
				if (stop)
					stopAndWaitForStatus(timeoutMillis, guiApi);
				else
					startAndWaitForStatus(timeoutMillis, guiApi);

				return;
			}
			catch (final PssInternalException exception)
			{
				// Checked before GUI mode, so an ignored error never shows the dialog.
				if (m_ignoreControlErrors)
				{
					AgentsLogger.getLogger().fine("ignoring error", exception);
					return;
				}
				
				// allow retry and skip only in gui mode
				if (!GuiApi.isGuiMode(guiApi))
					throw exception;

				// convert to UiMessage
				final UiMessage uiMessage = new UiMessage(exception);

				// Offers three choices; the reply's button decides whether the loop retries, skips
				// or aborts.
				UiButtons buttons = new UiButtons();
				buttons.add(ButtonType.RETRY);
				buttons.add(ButtonType.SKIP);
				buttons.add(ButtonType.ABORT);
	
				final NotifyRequestMessageNotification notification = new NotifyRequestMessageNotification(buttons, uiMessage);
				final ButtonType buttonType = guiApi.signalUserAction(notification, exception).getButton();
	
				if (buttonType.equals(ButtonType.ABORT))
					guiApi.signalProcessAbort(new InfraException(uiMessage));
				// SKIP ends the loop with the agent still not in the wanted state, and the caller
				// is not told.
				if (buttonType.equals(ButtonType.SKIP))
					break;
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void restart () throws PssInternalException
	{
		stop();
		
		EnhancedTime.sleep(2 * 1000);
		
		start();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public void restart (final long timeoutMillis) throws PssInternalException
	{
		stopAndWaitForStatus(timeoutMillis);
		start();
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * sends the request to the agent and returns the resulting status.
	 * if control errors are ignored, a failure returns null.
	 * @throws PssInternalException
	 */
	private String sendAgentRequest (final AgentRequest request) throws PssInternalException
	{
		// The agent key is read with the main-thread flag forced on, because this may run off the
		// main thread.
		final String key;
		
		try
		{
			MainThread.setMainThread(true); // the key can be executed from non main thread.
			key = m_agent.getKey(false, false);
		}
		finally
		{
			MainThread.setMainThread(m_isMainThread);
		}

		// The request is always sent on behalf of the user named "admin".
		final int userId = DbUser.loadByName("admin", true).getId();

		// Payload carries the agent key, the request code as the command, and the user id.
		Element data = new Element("data");
		data.addContent(new Element("AGENT_KEY").setText(key));
		data.addContent(new Element("command").setText(request.getRequestCode()));
		data.addContent(new Element("login-user-id").setText(Integer.toString(userId)));

		// The request goes to the "in-agents-simple" service at "/main" instead of calling m_agent
		// directly.
		final Requestor requestor = new Requestor("in-agents-simple", "/main");
		requestor.addRequest("perform-agent-request", data);

		try
		{
			requestor.sendRequests();
			// The status is taken from the first response only.
			return AgentResponseStatus.getStatus(requestor.getFirstResponse());
		}
		catch (final PssInternalException e)
		{
			// With the ignore flag set, a failed send returns null, which controlAndWaitForStatus
			// passes back as the status.
			if (m_ignoreControlErrors)
				return null;

			throw new PssInternalException(e, request.getRequestDescription() + " failed for agent " + m_agent.getAgentDescription());
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	private String controlAndWaitForStatus (final AgentRequest request, final boolean waitForStatus, final long timeoutMillis, final boolean returnedValueRequired, final GuiApi guiApi) throws PssInternalException
	{
		AgentsLogger.getLogger().fine(request.getRequestDescription() + " for agent " + m_agent.getAgentDescription());
		// A timeout of 0 becomes the registry default, for example 0 gives the configured
		// agents-default-timeout, while 30000 is used as given; the value is only used when
		// waitForStatus is true.
		final long timeout = (timeoutMillis == 0 ? QuickRegistry.getValueLong("/registry/products/infrastructure/agents/settings/agents-default-timeout") : timeoutMillis); 

		try
		{
			boolean allowed;
			try
			{
				MainThread.setMainThread(true); // the command can be executed from non main thread.
				// The permission check runs with the main-thread flag forced on, because callers
				// may be on any thread.
				allowed = m_agent.isAllowed(request, null, m_forceCheckOfNonBlockingActionItems, m_ignoredBlockingActionItems);
			}
			finally
			{
				MainThread.setMainThread(m_isMainThread);
			}
			
			// A refused request is not sent and not waited for; start and stop callers see no
			// error.
			if (!allowed)
			{
				AgentsLogger.getLogger().fine("not allowed for agent");
				return null;
			}
		}
		catch (final Exception e)
		{
			// the exception is thrown in case of problem with checking.
			AgentsLogger.getLogger().fine("got error from isAllowed", e);
			// With returnedValueRequired set, as getStatus sets it, a failed check is thrown even
			// with the ignore flag; getStatus then catches it and returns null when that flag is
			// set.
			if (m_ignoreControlErrors && !returnedValueRequired)
				return null;

			throw new PssInternalException(e, request.getRequestDescription() + " failed for agent " + m_agent.getAgentDescription());
		}

		// updateProgress uses the first id for start and the second for stop, and does nothing for
		// a status request.
		updateProgress(guiApi, 11533, 11534, request);
		
		// May be null when the send failed and errors are ignored.
		final String status = sendAgentRequest(request);
		
		if (waitForStatus)
		{
			updateProgress(guiApi, 11535, 11536, request);
			// Polling uses the resolved timeout, so a caller's 0 waits for the registry default.
			waitForStatus(request, timeout);
		}
		
		return status;
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * Update progress message for start and stop requests; other requests are ignored.
	 * 
	 * @param guiApi
	 * @param resourceForStart - the resource to use if the request is for starting agents.
	 * @param resourceForStop - the resource to use if the request is for stopping agents.
	 * @param request
	 * @throws PssInternalException
	 */
	private void updateProgress (final GuiApi guiApi, final int resourceForStart, final int resourceForStop, final AgentRequest request) throws PssInternalException
	{
		// Status and other requests return before any message is built, so only start and stop
		// report progress.
		final int resourceId;

		// prepare the message code to set.
		if (request instanceof AgentRequestStart)
			resourceId = resourceForStart;
		else if (request instanceof AgentRequestStop)
			resourceId = resourceForStop;
		else
			return;

		final UiMessage message = new UiMessage(resourceId);
		
		// The agent is named by its product and installation translated into the default language.
		final String agent = ComponentInstallationType.getNiceTranslation(m_agent.getProductCode(), m_agent.getInstallationCode(), UiLanguage.DEFAULT);
		message.setParameter("agent", agent);
		message.setParameter("server", m_agent.getServerName());

		GuiApiProgress.updateProgressMessage(guiApi, message);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	/**
	 * wait until the agent is ready.
	 * agent is ready in the following cases:
	 * status is the required status.
	 * status is unknown (get status will return null)
	 * @param request
	 * @param timeoutMillis
	 * @throws PssInternalException
	 */
	private void waitForStatus (AgentRequest request, long timeoutMillis) throws PssInternalException
	{
		long startTime = System.currentTimeMillis();

		// wait until agent is up or timeout
		while (System.currentTimeMillis() - startTime < timeoutMillis)
		{
			// getStatus with a null GuiApi is not in GUI mode, so errors are thrown unless the
			// ignore flag is set; then null comes back and counts as ready here.
			final String agentStatus = getStatus(null);

			// if null is returned, either not supported by agents or not always up - consider to be ready.
			if (agentStatus == null)
				return;
			
			if (agentStatus.equalsIgnoreCase(request.getRequestCode()))
				return;

			EnhancedTime.sleep(3000);
		}

		// With the ignore flag set, the timeout passes silently and the caller cannot tell it from
		// success.
		if (!m_ignoreControlErrors)
		{
			final InfraException exception = new InfraException(null, "timeout " + timeoutMillis + " passed waiting for agent " + m_agent.getAgentDescription());
			exception.setErrorNumber(11503);
			
			String agentDescription = ComponentInstallationType.getNiceTranslation(m_agent.getProductCode(), m_agent.getInstallationCode(), UiLanguage.DEFAULT);
			exception.setParameter("agent", agentDescription);
			exception.setParameter("server", m_agent.getServerName());
			// Integer division truncates, so 2500 ms is reported as 2 seconds.
			exception.setParameter("time", timeoutMillis/1000); // time in seconds
	
			throw exception;
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public String getStatus (final GuiApi guiApi) throws PssInternalException
	{
		AgentsLogger.getLogger().finer("status for agent " + m_agent.getAgentDescription());
		while (true)
		{
			try
			{
				// Passes returnedValueRequired as true, so permission-check errors reach the catch
				// below instead of being turned into null inside.
				final String status = controlAndWaitForStatus(new AgentRequestStatus(), false, 0, true, guiApi);
				AgentsLogger.getLogger().fine(status + " result status for agent " + m_agent.getAgentDescription());
				return status;
			}
			catch (final PssInternalException exception)
			{
				if (m_ignoreControlErrors)
				{
					AgentsLogger.getLogger().fine("ignoring error", exception);
					return null;
				}
								
				// allow retry and skip only in gui mode
				if (!GuiApi.isGuiMode(guiApi))
					throw exception;

				// convert to UiMessage
				final UiMessage uiMessage = new UiMessage(exception);
	
				UiButtons buttons = new UiButtons();
				buttons.add(ButtonType.RETRY);
				buttons.add(ButtonType.SKIP);
				buttons.add(ButtonType.ABORT);
	
				final NotifyRequestMessageNotification notification = new NotifyRequestMessageNotification(buttons, uiMessage);
				final ButtonType buttonType = guiApi.signalUserAction(notification, exception).getButton();
	
				if (buttonType.equals(ButtonType.ABORT))
					guiApi.signalProcessAbort(new InfraException(uiMessage));
				if (buttonType.equals(ButtonType.SKIP))
					return null;
			}
		}
	}

	// -------------------------------------------------------------------------------------------------------------------------------------------
	public UiMessages ivp() throws PssInternalException
	{
		try
		{
			MainThread.setMainThread(true); // could run from non-main thread.
			final AgentRequestIvp request = new AgentRequestIvp();
			// The cast expects handleRequest to answer an ivp request with an AgentResponseIvp;
			// any other response type raises ClassCastException.
			final AgentResponseIvp response = (AgentResponseIvp) m_agent.handleRequest(request, null, null);
			final Throwable resultError = response.getResultError();
			if (resultError != null)
				throw new InfraException(resultError, "error in ivp");
			
			return response.getIvpMessages();
		}
		finally
		{
			MainThread.setMainThread(m_isMainThread);
		}
	}

} // end of Agent
