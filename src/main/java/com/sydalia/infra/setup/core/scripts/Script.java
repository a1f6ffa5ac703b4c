/*
 * Runs a remote setup script by sending its stdin as a request to a service on a database server.
 * Each returned output line becomes a ScriptResult. doUnsafeProcess creates a progress
 * sub-component, then either skips the run because registry settings disable it, or sends the
 * request. On a connect error it resends whenever the listener can be restarted, wraps the reply
 * in a stdout filter and loops over the output lines. Unless setFinished was called while results
 * were read, checkFinished raises an error. Failures become numbered InfraExceptions and go to an
 * uninstall error handler, which decides whether to rethrow, ignore or retry.
 */
package com.sydalia.infra.setup.core.scripts;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.instance.InstanceUninstallErrorHandler;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.scripts.result.FactoryResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.server.actions.ServerStartBa;
import com.sydalia.shared.communication.AliasTranslator;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationConnectException;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.TargetRouterData;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.streams.resource.ScriptInputStreamFilter;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;

public class Script extends GuiInteractiveWrapperStandardLog
{
	/**
	 * Error numbers set on InfraExceptions for a request timeout, a failed connect and a connect
	 * that timed out. Only ERROR_CONNECT can lead to a listener restart.
	 */
	public final static int
		ERROR_TIMEOUT = 17625,
		ERROR_CONNECT = 17614,
		ERROR_CONNECT_TIMEOUT = 17734;

	/**
	 * Default expected run time in seconds, used as the weight of the progress sub-component.
	 */
	public static final int DEFAULT_TIME = 5;

	/**
	 * Registry setting keys. The specific key holds a '|'-delimited list of service ids, matched
	 * in isRunScriptRequired.
	 */
	public final static String
		SETTING_DISABLE_SCRIPTS_SPECIFIC = "specific-disable-scripts",
		SETTING_DISABLE_SCRIPTS_GLOBAL = "global-disable-scripts";

	private String m_serviceId;
	private DbServer m_server;
	/**
	 * When non-null, requests are routed by this alias instead of "/server_id/<id>".
	 */
	private String m_alias;
	private ScriptInput m_stdin;
	/**
	 * When true, stdin is parsed into an XML document before it is sent.
	 */
	private boolean m_stdinIsXml = false;
	private ComponentInstallation m_componentInstallation = null;

	private SetupProcess m_process;

	private int m_timeEstimation = DEFAULT_TIME;

	private GuiApiProgressSubComponent m_guiApi;

    private boolean m_oldStdoutFormat = false;
    private boolean m_allowOnlyFailFromOldApi = false;

    private boolean m_allowRestartListener = true;
    private boolean m_allowActionItems = true;    
    private boolean m_simulateScriptEnd;
    
	/**
	 * Request timeout of one hour: 3600 * 1000 = 3,600,000 ms.
	 */
	private int m_timeout = 3600 * 1000;
    
	public Script(SetupProcess process, String serviceId, ScriptInput stdin, DbServer server) throws PssInternalException
	{
		this(process, serviceId, stdin, server, null, null);
	}
	
	public Script(SetupProcess process, String serviceId, ScriptInput stdin, String alias, boolean runOnBa) throws PssInternalException
	{
		this(process, serviceId, stdin, null, alias, runOnBa);
	}
	
	/**
	 * With an alias, the server is resolved from the alias routing data. runOnBa then clears the
	 * alias, so the request is routed by server id. runOnBa is unboxed only when an alias is
	 * given, because the DbServer constructor passes null for both.
	 */
	private Script(SetupProcess process, String serviceId, ScriptInput stdin, DbServer server, String alias, Boolean runOnBa) throws PssInternalException
	{
		super(process.getGuiApi(), SetupLogger.getLogger());

		m_serviceId = serviceId;
		m_process = process;
		m_stdin = stdin;
		m_alias = alias;
		m_server = server;
		
		if (alias != null)
		{
			TargetRouterData data = new AliasTranslator(alias).getRoutingData();
			m_server = DbServer.loadByFullNameAndPort(data.getAddress(), data.getMainPort(), false, true);
			
			if (runOnBa)
			{
				m_alias = null;
			}
		}
		
		// A null stdin becomes an empty input, so setServer and getInputForScript need no null
		// checks.
		if (m_stdin == null) m_stdin = new ScriptInput();

		// Skip and Abort buttons are hidden and Retry and OK are shown. Ignore is shown only when
		// the registry settings allow it.
		setIncludeSkip(false);
		setIncludeAbort(false);

		setIncludeRetry(true);
		setIncludeOk(true);
		setIncludeIgnore(allowIgnoreForScript());
	}

	/**
	 * Error codes that callers mark as ignorable. Duplicates are allowed, and contains matches any
	 * of them.
	 */
	private LinkedList<Integer> m_ignoreErrors = new LinkedList<Integer>();
	public void addIgnoreError(int errorCode)
	{
		m_ignoreErrors.add(errorCode);
	}
	public boolean isIgnoreErrorRequired(int errorCode)
	{
		return m_ignoreErrors.contains(errorCode);
	}

	/**
	 * The global flag wins. Otherwise the service id must appear between pipes, so the setting
	 * needs a '|' before and after every id, as in "|svcA|svcB|". A plain substring does not
	 * match.
	 */
	private boolean allowIgnoreForScript() throws PssInternalException
	{
		if (SetupRegistrySettings.getInstance().getSettingBoolean("global-include-ignore-for-script-errors")) return true;

		String scripts = SetupRegistrySettings.getInstance().getSetting("specific-include-ignore-for-script-errors");
		final int pos = scripts.indexOf(("|" + m_serviceId + "|"));
		if (pos == -1)
		{
			return false;
		}

		return true;
	}

	public void setComponentInstallation(ComponentInstallation componentInstallation) throws PssInternalException
	{
		m_componentInstallation = componentInstallation;
	}
	public ComponentInstallation getComponentInstallation() throws PssInternalException
	{
		return m_componentInstallation;
	}


	public void setStdinIsXml(boolean val) throws PssInternalException
	{
		m_stdinIsXml = val;
	}

	// override in order to return a different result factory
	protected FactoryResult getFactoryResult()
	{
		return new FactoryResult();
	}

	public void setExpectedTimeSeconds(int time) throws PssInternalException
	{
		m_timeEstimation = time;
	}
	
	public void setAllowRestartListener(boolean val)
	{
	    m_allowRestartListener = val;
	}
	
    public void setOldStdoutFormat(boolean val, boolean simulateScriptEnd)
    {
        m_oldStdoutFormat = val;
        m_simulateScriptEnd = simulateScriptEnd;
        if (!m_simulateScriptEnd)
        {
            setAllowActionItems(false);
        }
    }
    
	public GuiApiProgress getScriptGuiApi()
	{
		return m_guiApi;
	}

	/**
	 * Inverse of allowIgnoreForScript: the global disable flag or a '|'-delimited match on the
	 * specific list stops the run.
	 */
	public boolean isRunScriptRequired() throws PssInternalException
	{
		if (SetupRegistrySettings.getInstance().getSettingBoolean(SETTING_DISABLE_SCRIPTS_GLOBAL))
		{
			return false;
		}

		String scripts = SetupRegistrySettings.getInstance().getSetting(SETTING_DISABLE_SCRIPTS_SPECIFIC);
		final int pos = scripts.indexOf(("|" + m_serviceId + "|"));
		if (pos == -1)
		{
			return true;
		}

		return false;
	}

	/**
	 * A fresh progress sub-component is made on every run. The server lines are added to stdin
	 * before the enable check, so the skip log shows them too.
	 */
	protected void doUnsafeProcess() throws PssInternalException
	{
		m_guiApi = new GuiApiProgressSubComponent(m_process.getGuiApi(), m_timeEstimation, "script wrapper");

		m_stdin.setServer(m_server);
		if (isRunScriptRequired())
		{
			invokeWorker();
		}
		else
		{
			SetupLogger.trace("script not run due to settings. Script details:\n" + getDescription() + "\nstdin:\n" + m_stdin.getInputForLog());
			// A skipped script still reports its progress as complete.
			GuiApiProgress.updateProgressCompleted(m_guiApi);
		}
	}
	
	/**
	 * Only PssInternalException from sending or from result handling reaches handleError. Other
	 * exceptions propagate.
	 */
	private void invokeWorker() throws PssInternalException
	{
		UiMessage uiMessage = new UiMessage(17619);
        uiMessage.setParameter("service-id", m_serviceId);
        uiMessage.setParameter("target", m_server.getName());
		GuiApiProgress.updateProgressMessage(m_guiApi, uiMessage);

		try
		{
			SetupLogger.trace("running " + getDescription() + " with stdin:\n" + m_stdin.getInputForLog());
            
            sendRequestLoop();
			handleResult();
		}
		catch (PssInternalException e)
		{
			handleError(e);
		}
	}


	/**
	 * A timeout marker gives ERROR_TIMEOUT. An error number of -1 is replaced by 17613 with
	 * service and target parameters. The handler then decides the outcome: false means rethrow,
	 * ignore means return quietly, and anything else simulates a Retry press.
	 */
	private void handleError(PssInternalException e) throws PssInternalException
	{
		InfraException infraException = new InfraException(e, "error running " + getDescription());
		if (e.getInternalData("timeout") != null)
		{
			infraException.setErrorNumber(ERROR_TIMEOUT);
			infraException.setParameter("service-id", m_serviceId);
            infraException.setParameter("target", m_server.getName());
		}
		else if (e.getErrorNumber() == -1)
		{
			infraException.setErrorNumber(17613);
			infraException.setParameter("service-id", m_serviceId);
            infraException.setParameter("target", m_server.getName());
		}

		InstanceUninstallErrorHandler handler = new InstanceUninstallErrorHandler(m_process);

		if (!handler.handleError(infraException)) throw infraException;

		if (handler.isIgnore()) return;

		simulateButton(ButtonType.RETRY);
	}
    
	public ScriptInputStreamFilter getStdout()
	{
		return m_stdout;
	}
	
	public void setTimeoutMilliseconds(int milliseconds)
	{
		m_timeout = milliseconds;
	}
	
	/**
	 * There is no retry counter. The loop ends only when a send succeeds or restartListener
	 * declines, and each repeat needs a successful listener start.
	 */
	private void sendRequestLoop() throws PssInternalException
	{
        while (true)
        {
            try
            {
                sendRequest();
                return;
            }
            
            catch (PssInternalException e)
            {
                if (!restartListener(e)) throw e;
            }
        }
	}
	
    /**
     * A restart is tried only when restarts are allowed, the error is ERROR_CONNECT, and the
     * handler has not already ignored errors.
     */
    private boolean restartListener(PssInternalException e) throws PssInternalException
    {
        if (!m_allowRestartListener) return false;
        
        if (e.getErrorNumber() != ERROR_CONNECT) return false;

        InstanceUninstallErrorHandler handler = new InstanceUninstallErrorHandler(m_process);
        if (handler.isAlreadyIgnoredErrors()) return false;
        
        // restart the listener so the request can be sent again
        if (!new ServerStartBa(getGuiApi()).startListener(m_server)) return false;

        return true;
    }

	/**
	 * Stdin is sent as UTF-8 bytes. Any exception, including one raised while creating stdout, is
	 * rewrapped. Connect timeout is tested before connect error, so a timed-out connect gets
	 * ERROR_CONNECT_TIMEOUT and never triggers a listener restart.
	 */
	private void sendRequest() throws PssInternalException
	{
		try
		{
			ClientData clientData;
			InputStream sendData = new ByteArrayInputStream(m_stdin.getInputForScript().getBytes("UTF-8"));
			
			if (m_stdinIsXml)
			{
				clientData = new ClientData(new XmlBuilder(sendData).getDocument());
			}
			else
			{
				clientData = new ClientData(sendData);
			}
			
			ClientRequestor requestor;
			
			if (m_alias == null)
			{
				requestor = new ClientRequestor(m_serviceId, "/server_id/" + m_server.getId());
			}
			else
			{
				requestor = new ClientRequestor(m_serviceId, m_alias);
			}
			
			requestor.setTimeout(m_timeout);
			clientData = requestor.sendAndReceive(clientData);
			createStdout(clientData);       
		}
		catch(Exception e)
		{
			InfraException infraException = new InfraException(e, "error running " + getDescription());
			if (CommunicationConnectException.isConnectTimeOutException(e))
			{
				infraException.setErrorNumber(ERROR_CONNECT_TIMEOUT);
				infraException.setParameter("server", m_server.getName());
				
				throw infraException;
			}
			
			if (CommunicationConnectException.isConnectError(e))
			{
				infraException.setErrorNumber(ERROR_CONNECT);
                infraException.setParameter("service-id", m_serviceId);
                infraException.setParameter("target", m_server.getName());
                
				throw infraException;
			}
			
			
			if (CommunicationException.isTimeoutError(e))
			{
				infraException.setErrorNumber(ERROR_TIMEOUT);
				infraException.setParameter("service-id", m_serviceId);
	            infraException.setParameter("target", m_server.getName());
			}
			
			throw infraException;
		}
	}

	/**
	 * Protected so subclasses can build the output from the reply differently, as
	 * ScriptAutoDiscovery does.
	 */
	protected void createStdout(ClientData clientData) throws PssInternalException
	{
		createStdout(clientData.getReturnedInputStream());
	}
	
	/**
	 * The old output format is wrapped in a converter that gets the script-end simulation flag and
	 * the action-item flags. Otherwise the stream is read as-is.
	 */
	private void createStdout(InputStream in) throws PssInternalException
	{
        if (m_oldStdoutFormat)
		{
			ScriptOldOutputConvertor convertor =  new ScriptOldOutputConvertor(in);
			convertor.simulateScriptEnd(m_simulateScriptEnd);
			convertor.setAllowActionItems(m_allowActionItems, m_allowOnlyFailFromOldApi);
			
			m_stdout = convertor;
		}
		else
		{
			m_stdout = new ScriptInputStreamFilter(in);
		}
	}

	private ScriptInputStreamFilter m_stdout;
	
	public String readLine() throws PssInternalException
	{
		return m_stdout.readLine();
	}

	/**
	 * Runs the normal result handling on the given text without sending any request.
	 */
	public void handleDummyResult(String result) throws Exception
	{
		InputStream in = new ByteArrayInputStream(result.getBytes("UTF-8"));
		createStdout(in);
		handleResult();
	}

	private LinkedList<ScriptResult> m_results = new LinkedList<ScriptResult>();
	private boolean m_finished;

	/**
	 * The finished flag and result list are reset on each call, so a retried run starts clean. The
	 * finally block logs stdout whether handling succeeds or fails.
	 */
	private void handleResult() throws PssInternalException
	{
	    m_finished = false;
        m_results = new LinkedList<ScriptResult>();

        GuiApiProgress.updateProgress(m_guiApi, 0, 100, "script " + m_serviceId);

        try
		{
			loopOnScriptResults();
			checkFinished();
			m_process.progressReportCompleted(0, getDescription() + " (real weight " + m_timeEstimation + ")");
		}
		catch (PssInternalException e)
		{
			// The wrapped error carries both the stdin log copy and the accumulated stdout for
			// diagnosis.
			InfraException infraException = new InfraException(e, "error in script ");
			infraException.addLogAdditionalParameter("stdin for script is:\n" + m_stdin.getInputForLog());
			infraException.addLogAdditionalParameter("stdout from script is:\n" + getAllOutputData());

			throw infraException;
		}
		finally
		{
			SetupLogger.trace("stdout from " + getDescription() + " is:\n" + getAllOutputData());
		}
	}

	protected String getAllOutputData()
	{
		return m_stdout.getAccumulatedStreamData();
	}

	public void setFinished()
	{
		m_finished = true;
	}

	/**
	 * Fails when no result called setFinished before the output ended.
	 */
	private void checkFinished() throws PssInternalException
	{
		if (m_finished) return;

		InfraException infraException = new InfraException(new UiMessage(17613));
		infraException.setParameter("service-id", m_serviceId);
        infraException.setParameter("target", m_server.getName());
        
		infraException.addLogAdditionalParameter("script did not report complete progress");

		throw infraException;
	}

	public void setAllowActionItems(boolean val)
	{
	    m_allowActionItems = val;
	}

	
	/**
	 * Each line names an output type, and the factory builds one result for it. The loop stops
	 * when readLine returns null at end of output. Only results whose saveResult is true are kept.
	 */
	protected void loopOnScriptResults() throws PssInternalException
	{
		for(;;)
		{
			String outputType = readLine();
			if (outputType == null) break;

			ScriptResult result = getFactoryResult().produce(outputType, m_allowActionItems);
			result.setScript(this);
			result.setSetupProcess(m_process);

			result.analyzeResult();

			if (result.saveResult())
			{
				m_results.addLast(result);
			}
		}
	}

	public LinkedList<ScriptResult> getScriptResults()
	{
		return m_results;
	}

	/**
	 * The trailing space lets the description be followed directly by other text.
	 */
	private String getDescription() throws PssInternalException
	{
		return "script(" + m_serviceId + ") on " + m_server.getName() + " ";
	}

	/**
	 * Ignored errors are only traced, not rethrown.
	 */
	@Override
	protected void handleSkipIgnore(PssInternalException e) throws PssInternalException
	{
		SetupLogger.trace(e, "error ignored");
	}

	public SetupProcess getSetupProcess()
	{
		return m_process;
	}

	public ScriptInput getStdin()
	{
		return m_stdin;
	}
    
    public void setAllowOnlyFailFromOldApi(boolean val)
    {
        m_allowOnlyFailFromOldApi = val;
    }
}
