/*
 * Singleton behind the auto-discovery client service. startAD builds the startup tasks (topology
 * init, plus a support matrix task when not embedded and not in test mode) and runs them through
 * the shared ADThreadPoolExecutor, then registers IVP managers and optionally the JMX agent;
 * shutdownAD tears these down and clears the state. Detector, verifier, credential and discovery
 * calls first pass verifyADStarted, which reads the static started flag under isADStartedMonitor;
 * the listener notifications go straight to Topology without that check. Legacy detector requests
 * look in the Topology first and only run a task on a miss, and most execution failures come back
 * as XML error strings instead of exceptions.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.ADManagerService;
import com.sydalia.autodiscovery.client.ADSessionProperties;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.I3Error;
import com.sydalia.autodiscovery.detectors.I3XMLDetectorResponse;
import com.sydalia.autodiscovery.engine.tasks.ADTask;
import com.sydalia.autodiscovery.engine.tasks.GetI3ServersTask;
import com.sydalia.autodiscovery.engine.tasks.LegacyDetectorTask;
import com.sydalia.autodiscovery.engine.tasks.SupportMatrixTask;
import com.sydalia.autodiscovery.engine.tasks.VerifyCredentialsTask;
import com.sydalia.autodiscovery.ivp.IVPController;
import com.sydalia.autodiscovery.ivp.IVPServ;
import com.sydalia.autodiscovery.ivp.IVPSupportable;
import com.sydalia.autodiscovery.manage.jmx.ADJMXAgent;
import com.sydalia.autodiscovery.manage.jmx.ADMBeanFactory;
import com.sydalia.autodiscovery.session.ADTransportSessionFactory;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.Env;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ADManager implements ADManagerService
{
	/**
	 * Cleared by shutdownAD, so the next getInstance builds a fresh manager with a new cancel flag
	 * and a null start time.
	 */
	private static ADManager m_adManager = null;
	/**
	 * Static and guarded by isADStartedMonitor: every read and write here happens inside a
	 * synchronized block on that monitor.
	 */
	private static boolean m_isADStarted = false;
	private static Object isADStartedMonitor = new Object();
	/**
	 * Set by waitForADStartup, which locks on this instance rather than the monitor, and cleared
	 * again by shutdownAD.
	 */
	private boolean m_startupTasksFinished = false;
	/**
	 * Null before startAD completes and after shutdownAD, so getStartTime returns null in those
	 * states.
	 */
	private java.util.Date m_startTime;	
	
	/**
	 * An AtomicBoolean so cancelDiscoverTasks can set it on one thread while
	 * getCancelTasksRequested reads it on another without locking.
	 */
	private AtomicBoolean  m_cancelDiscoverTasks = new AtomicBoolean(false);

	private ADManager()
	{
	}

	/* returns the singleton Auto-Discovery manager. */
	public static synchronized ADManager getInstance()
	{
		// getInstance is synchronized on the class, so concurrent first calls still create only
		// one manager.
		if (m_adManager == null)
			m_adManager = new ADManager();

		return m_adManager;
	}
	
	/**
	 * starts auto-discovery. Does nothing when not called from the
	 * main thread or when auto-discovery is already started.
	 * 
	 * @throws ADException 
	 */
	@Override
	public void startAD() throws ADException
	{
		// Callers on any other thread get no exception, and AD stays unstarted.
		if (!MainThread.isMainThread())
			return;

		synchronized (isADStartedMonitor)
		{
			// A second startAD after a successful start finds the flag set and does nothing.
			if (!m_isADStarted)
			{
				ADConfig adConfig = ADConfig.getADConfig();
				ADLogger.focalLogger.log(Level.INFO, "1006003",
						new Object[] {new Boolean(adConfig.isI3Embedded())});
				// topology.init and the support matrix step fill this list, and poolExecutor.init
				// then adds every task to the pool and waits before returning.
				ArrayList<ADTask> startupTasks =  new ArrayList<ADTask>();

				Topology topology = Topology.getInstance();
				topology.init(startupTasks);
				if ((!ADConfig.getADConfig().isI3Embedded()) && (!Env.isTestMode()))
				{
					ADTask supportMatrixTask = new SupportMatrixTask();
					startupTasks.add(supportMatrixTask);
				}
				ADThreadPoolExecutor poolExecutor = ADThreadPoolExecutor.getInstance();
				poolExecutor.init(startupTasks);

				IVPController.getInstance().setManagers(new IVPSupportable[]{ADMBeanFactory.getADManagerDataMBean(), 
						ADMBeanFactory.getDetectorsExecutionsDataMBean(), 
										ADMBeanFactory.getTopologyDataMBean(),
										ADMBeanFactory.getITLHostsTransportCacheDataMBean(),
										ADMBeanFactory.getADTLDataMBean()});
				String IVPReportFileName = adConfig.getIVPReportFileName();				
				int historyFiles = adConfig.getIVPHistoryFilesNumber();
				IVPServ.activateSaveOnIVPRequest(IVPReportFileName, historyFiles);
				if (adConfig.getJMXIsEnabled())
				{
					ADJMXAgent agent = ADJMXAgent.getInstance();
					agent.init();
				}
				// The flag is set only after every step succeeds, so if any step throws, AD stays
				// unstarted and a later startAD runs the whole sequence again.
				m_isADStarted = true;
				m_startTime = new java.util.Date();
			}
		}
	}

	/**
	 * verifies that auto-discovery is started and marks the startup
	 * tasks as finished.
	 * @throws ADException 
	 */
	@Override
	public synchronized void waitForADStartup() throws ADException
	{
		// Throws status 13 if AD is not started; the CONFIG message is logged only once per start
		// because shutdownAD resets the finished flag.
		this.verifyADStarted("create session");
		if (!m_startupTasksFinished)
		{
			m_startupTasksFinished = true;
			ADLogger.focalLogger.log(Level.CONFIG, "1005103",
					new Object[] {});
		}
	}
	
	/**
	 * stops Auto-Discovery and resets its state.
	 */
	@Override
	public void shutdownAD() throws ADException
	{
		synchronized (isADStartedMonitor)
		{
			// Uses status 13, the same status verifyADStarted uses for calls made before startAD.
			if (!m_isADStarted)
				throw new ADException("Unable to shutdown AD since AD hasn't been started yet. " +
						"Make sure ADSessionFactory.startAD() has been called", 13);
			// Topology, then transport sessions, then the pool are stopped before the flags are
			// cleared. The pool's shutdownAD drops its own singleton, so a later startAD creates
			// and starts a new pool.
			Topology topology = Topology.getInstance();
			topology.shutdownAD();
			ADTransportSessionFactory.shutDown();
			ADThreadPoolExecutor poolExecutor = ADThreadPoolExecutor.getInstance();
			poolExecutor.shutdownAD();
			m_isADStarted = false;
			m_startupTasksFinished = false;
			m_adManager = null;
			m_startTime = null;
			ADConfig adConfig = ADConfig.getADConfig();

			// The config is read again here, so JMX is stopped according to the current setting.
			if (adConfig.getJMXIsEnabled())
			{
				ADJMXAgent.getInstance().stopADAgent();
			}
			ADLogger.focalLogger.log(Level.INFO, "1006002",
					new Object[] {});
		}
	}

	/**
	 * calls detector for a legacy i3 command with the given message code and input message.
	 */
	@Override
	public String getLegacyDetectorResult(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) throws ADException
	{
		this.verifyADStarted("get legacy detector result (" + legacyParams + ")");
		ADExecutorResult result = null;
		String resultStr = null;
		Topology topology = Topology.getInstance();
		// A cached result from the Topology is returned as is, and no task runs.
		result = topology.getLegacyDetectorResults(sessionProperties, legacyParams);
		if (result == null) // result was not found in the topology
		{
			try
			{
				ADThreadPoolExecutor threadPoolExecutor = ADThreadPoolExecutor.getInstance();
				// On a miss the detector runs with the session's request timeout, and its result
				// is stored in the Topology for later calls.
				result = threadPoolExecutor.getLegacyDetectorResult(legacyParams, sessionProperties.getRequestTimeout());
				topology.updateDetectorResult(result, legacyParams);
				resultStr = result.getResultStr();
			}
			catch (ADException e)
			{
				if (ADLogger.focalLogger != null)
					ADLogger.focalLogger.warning("error in get legacy detector", e);
				// Status 6 gives the connection error XML (code 30000), status 4 gives the timeout
				// error XML (code 30001), and any other status is wrapped, logged and returned as
				// a generic XML error. In every case the method returns a string instead of
				// throwing.
				if (e.getExceptionStatus() == 6)
					resultStr = createI3ConnectionDetectorError(sessionProperties, legacyParams);
				else if (e.getExceptionStatus() == 4)
					resultStr = createI3TimeoutDetectorError(sessionProperties, legacyParams);
				else
				{
					PssInternalException ex = new PssInternalException(e);
					resultStr = new XmlPrinter(ExceptionHandler.logAndReturnXmlError(ex, ADLogger.focalLogger)).toString();
				}
			}
		}
		else
		{
			resultStr = result.getResultStr();
		}
		// Logged at FINER on both the cached path and the executed path.
		ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Detector execution result of: " + legacyParams +
				" and session properties: " + sessionProperties + "  is: " + resultStr, null);
		
		return resultStr;
	}
	
	@Override
	public String verify(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams) throws ADException
	{
		this.verifyADStarted("run verifier (" + legacyParams + ")");
		// Always builds a LegacyDetectorTask, so it skips both the Topology cache and the
		// Java-detector choice made by createDetectorTask, and the result is not stored.
		I3DetectorCommand i3DetectorCommand = new I3DetectorCommand(legacyParams);

		LegacyDetectorTask detectorTask = new LegacyDetectorTask(legacyParams.getHostId(), 
				legacyParams.getHostName(), i3DetectorCommand, sessionProperties.getRequestTimeout());

		ADExecutorResult result = null;
		ADThreadPoolExecutor threadPoolExecutor = ADThreadPoolExecutor.getInstance();
		result = threadPoolExecutor.invoke(detectorTask, sessionProperties.getRequestTimeout());
		
		ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "verifier execution result of: " + legacyParams +
				" is: " + result.getResultStr(), null);
		
		return result.getResultStr();
	}
	
	@Override
	public void verifyServerCredentials(String hostName, String osType, String username, String password) throws ADException
	{
		this.verifyADStarted("verify server credentials to host: " + hostName + " with username: " + username);
		ServerSettings settings = new ServerSettings(hostName, osType, username, password);
		VerifyCredentialsTask task = new VerifyCredentialsTask(settings);
		try
		{
			// Runs on the caller's thread, not on the pool. Any exception becomes an ADException
			// with status 6.
			task.run();
		}
		catch (Exception e)
		{
			throw new ADException("Verify server credentials has failed", 6, e);
		}
		// The settings are stored only after the credential check succeeds.
		ServersSettings.getInstance().setServerSettings(settings);
	}

	
	@Override
	public void i3ListenerInstalled(Integer serverId, String hostName, int listenerPort, String platformFlavor, String os, String version, String bits) throws ADException
	{
		Topology topology = Topology.getInstance();
		topology.i3ListenerInstalled(serverId, hostName, listenerPort, platformFlavor,  os, version, bits);
		
	}

	/**
	 * The overloads without a server id pass null as the id to the Integer variant, which hands
	 * both values to Topology.
	 */
	@Override
	public void i3ListenerInstalled(String hostName, int listenerPort, String platformFlavor, String os, String version, String bits) throws ADException
	{
		i3ListenerInstalled(null, hostName, listenerPort, platformFlavor, os, version, bits);
	}

	@Override
	public void renameI3Listener(String oldHostName, String newHostName) throws ADException
	{
		this.renameI3Listener(null, oldHostName, newHostName);
	}
	
	@Override
	public void renameI3Listener(Integer serverId, String oldHostName, String newHostName) throws ADException
	{
		Topology topology = Topology.getInstance();
		topology.renameI3Listener(serverId, oldHostName, newHostName);
		
	}

	@Override
	public void startRenamingI3Listener(Integer serverId, String oldHostName, String newHostName) throws ADException
	{
		Topology topology = Topology.getInstance();
		topology.startRenamingI3Listener(serverId, oldHostName, newHostName);
	}

	
	@Override
	public void startRenamingI3Listener(String oldHostName, String newHostName) throws ADException
	{
		this.startRenamingI3Listener(null, oldHostName, newHostName);
	}

	
	@Override
	public void i3ListenerRemoved(String hostName) throws ADException
	{
		this.i3ListenerRemoved(null, hostName);
	}

	@Override
	public void i3ListenerRemoved(Integer serverId, String hostName) throws ADException
	{
		Topology topology = Topology.getInstance();
		topology.i3ListenerRemoved(serverId, hostName);
	}
	/**
	 * checks if Auto-Discovery has already been activated.
	 */
	public boolean isADStarted()
	{
		// Read under the monitor so a caller sees the value last written by startAD or shutdownAD.
		synchronized (isADStartedMonitor)
		{
			return m_isADStarted;
		}
	}

	public java.util.Date getStartTime()
	{
		return m_startTime;
	}
	
	
	@Override
	public void discoverServers(ADSessionProperties sessionProperties, DiscoverServerParams[] discoverParams) throws ADException
	{
		this.verifyADStarted("discover server: " + StringUtils.getConcatenatedString(discoverParams, ","));
		// Clears any earlier cancel request so that it cannot stop this new run; a
		// cancelDiscoverTasks call during the run sets the flag again.
		this.setCancelDiscoverTasks(false);
		
		ADThreadPoolExecutor threadPoolExecutor = ADThreadPoolExecutor.getInstance();
		// Blocks while the executor adds each server's task and waits on it, one server at a time.
		threadPoolExecutor.discoverServers(sessionProperties, discoverParams);
	}

	/**
	 * throws an ADException if Auto-Discovery has not been started.
	 * 
	 * @throws ADException
	 */
	private void verifyADStarted(String operation) throws ADException
	{
		// The operation text fills message 1005155, and the exception carries status 13.
		synchronized (isADStartedMonitor)
		{
			if (!m_isADStarted)
				throw new ADException("1005155", new Object[] {operation}, 13);
		}
	}

	public boolean getCancelTasksRequested()
	{
		return m_cancelDiscoverTasks.get();
	}

	private void setCancelDiscoverTasks(boolean isCancel)
	{
		m_cancelDiscoverTasks.set(isCancel);
	}

	/**
	 * Request that all currently executing discover tasks
	 * will be canceled.
	 */
	@Override
	public void cancelDiscoverTasks()
	{
		// Only sets the flag; nothing is interrupted here, so any effect depends on code that
		// reads getCancelTasksRequested.
		this.setCancelDiscoverTasks(true);		
	}

	@Override
	public void i3ProxyAttached() throws ADException
	{
		this.refreshServerList();
	}

	@Override
	public void i3ProxyDetached()throws ADException
	{
		Topology topology = Topology.getInstance();
		// Clears the known listeners before queuing the server refresh, so the refresh starts from
		// an empty list.
		topology.clearI3ListenersList();
		this.refreshServerList();
	}

	@Override
	public void i3FocalPointMoved() throws ADException
	{
		refreshServerList();
	}

	/**
	 * creates detector execution result (XML) in case an I3 connection problem
	 * has occurred.
	 */
	public static String createI3ConnectionDetectorError(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams)
	{
		// Builds the same XML shape a detector returns, with error code 30000. Hashtable rejects
		// null values, so the legacy params must supply a non-null message code and host name.
		I3XMLDetectorResponse errorResponse = new I3XMLDetectorResponse();
		Map<String, String> errorParams = new Hashtable<String, String>();
		errorParams.put("msgCode", legacyParams.getMsgCode());
		errorParams.put("serverName", legacyParams.getHostName());
		I3Error i3Error = new I3Error("30000", 
				"Unable to run %msgCode% on server %serverName%. Verify that i3 listener is running properly", 
						errorParams);
		errorResponse.addI3Error(i3Error);
		return errorResponse.getResultStr();
	}

	/**
	 * creates detector execution result (XML) in case the legacy
	 * detector takes too long to run.
	 */
	public static String createI3TimeoutDetectorError(ADSessionProperties sessionProperties, LegacyDetectorParams legacyParams)
	{
		I3XMLDetectorResponse errorResponse = new I3XMLDetectorResponse();
		Map<String, String> errorParams = new Hashtable<String, String>();
		errorParams.put("msgCode", legacyParams.getMsgCode());
		// The session timeout is formatted as a decimal string; for example, 30000 becomes "30000"
		// in place of %timeout%.
		errorParams.put("timeout", Long.toString(sessionProperties.getRequestTimeout()));
		I3Error i3Error = new I3Error("30001", 
				"Unable to run %msgCode% in %timeout% miliseconds", 
						errorParams);
		errorResponse.addI3Error(i3Error);
		return errorResponse.getResultStr();
	}

	private void refreshServerList() throws ADException
	{
		// Queued through invokeNoWait, so this returns without waiting, and any failure inside the
		// task is not reported to the caller.
		ADTask getServersTask = new GetI3ServersTask();
		ADThreadPoolExecutor poolExecutor = ADThreadPoolExecutor.getInstance();
		poolExecutor.invokeNoWait(getServersTask);
		
	}
}
