/*
 * Lazily created singleton around one TaskPool, sized by the configured thread count and started
 * when it is built. invokeNoWait only queues a task. init, invoke, invokeAll and discoverServers
 * each add tasks and then call waitUntilAllComplete before they return. createDetectorTask picks
 * either a Java detector task or a legacy detector task for a message code. Pool failures become
 * ADException with status 1, except in discoverServers, which logs each failed host and moves on
 * to the next.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.ADSessionProperties;
import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.detectors.DetectorsFactory;
import com.sydalia.autodiscovery.engine.tasks.ADJavaDetectorTask;
import com.sydalia.autodiscovery.engine.tasks.ADTask;
import com.sydalia.autodiscovery.engine.tasks.DiscoverServerTask;
import com.sydalia.autodiscovery.engine.tasks.LegacyDetectorTask;
import com.sydalia.autodiscovery.manage.EventsManager;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.util.Collection;
import java.util.Properties;

/**
 * singleton wrapper around the task pool that runs the Auto-Discovery tasks.
 */
public class ADThreadPoolExecutor
{
	/**
	 * Cleared by shutdownAD, so the next getInstance builds and starts a new pool.
	 */
	private static ADThreadPoolExecutor m_adThreadPoolExecutor = null;
	private TaskPool m_threadPoolExecutor;
	
	public static final String SERVER_ID_PROPERTY = "server-id";
	public static final String SERVER_NAME_PROPERTY = "server-name";

	private ADThreadPoolExecutor() throws ADException
	{
		TaskPoolSettings taskPoolSettings = new TaskPoolSettings("Auto Discovery", 0, ADConfig.getADConfig().getNumberOfThreads(), 0);
		try
		{
			m_threadPoolExecutor = new TaskPool(taskPoolSettings);
			// Started in the constructor so tasks can be added as soon as getInstance returns.
			m_threadPoolExecutor.start();
		}
		catch (PssInternalException e)
		{
			// If construction fails the singleton stays null, and the next getInstance tries
			// again.
			throw new ADException("Unable to initialize Auto-Discovery thread pool executor",  1, e);
		}
	}

	public static synchronized ADThreadPoolExecutor getInstance() throws ADException
	{
		if (m_adThreadPoolExecutor == null)
			m_adThreadPoolExecutor = new ADThreadPoolExecutor();

		return m_adThreadPoolExecutor;
	}

	public void init(Collection<ADTask> tasks) throws ADException
	{
		try
		{
			for (ADTask adTask : tasks)
			{
				m_threadPoolExecutor.addTask(adTask);
			}
			// Waiting here means startAD continues only after its startup tasks have been run
			// through the pool.
			m_threadPoolExecutor.waitUntilAllComplete(false);
		}
		catch (PssInternalException e)
		{
			ADLogger.focalLogger.log(Level.SEVERE, "1005102", new Object[] {}, e);
			throw new ADException("Unable to initialize Auto-Discovery thread pool executor",  1, e);
		}
	}

	public void shutdownAD()
	{
		// Stops the pool and then drops the singleton; a later getInstance does not reuse this
		// stopped pool.
		m_threadPoolExecutor.stop(1000L);
		m_adThreadPoolExecutor = null;
	}

	public void invokeNoWait(ADTask task) throws ADException
	{
		try
		{
			// Returns right after queueing, so no result or task failure reaches the caller.
			m_threadPoolExecutor.addTask(task);
		}
		catch (PssInternalException e)
		{
			throw new ADException("Unable to execute task", 1, e);
		}
	}

	public ADExecutorResult invoke(ADTask task, long timeout) throws ADException
	{
		ADExecutorResult result = null;
		try
		{
			m_threadPoolExecutor.addTask(task);
			// getResult is read only after the wait. The result is cast to ADExecutorResult, and
			// any Throwable, including a failed cast, is logged and rethrown as an ADException
			// with status 1.
			m_threadPoolExecutor.waitUntilAllComplete(false);
			result = (ADExecutorResult)task.getResult();
		}
		catch (Throwable e)
		{
			ADLogger.focalLogger.log(Level.SEVERE, "1005138", new Object[] {task}, e);
			throw new ADException("Error occurred while executing task " + task, 1, e);
		}
		return result;
	}

	/**
	 * invokes a legacy detector tasks by its parameters. The execution may also take
	 * place if the proper detector is found (i.e. by using the detectors factory).
	 * @param legacyParams detector execution parameters
	 * @param requestTimeout timeout for the execution
	 * @return ADExecutorResult with task result
	 * @throws ADException
	 */
	public ADExecutorResult getLegacyDetectorResult(LegacyDetectorParams legacyParams, long requestTimeout) throws ADException
	{
		ADTask detectorTask = null;
		detectorTask = createDetectorTask(legacyParams, requestTimeout);

		ADExecutorResult result = invoke(detectorTask, requestTimeout);
		ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
				"Result of LegacyDetectorTask: for message code "+legacyParams.getMsgCode() + " on host:" +legacyParams.getHostName() + " :" + result, null);
		return result;
	}

	public static ADTask createDetectorTask(LegacyDetectorParams legacyParams, long requestTimeout) throws ADException
	{
		ADTask detectorTask;
		I3DetectorCommand i3DetectorCommand = new I3DetectorCommand(legacyParams);
		// The message input is parsed into properties, and its server-name entry, which may be
		// absent, names the host the detector targets.
		Properties detectorProperties = StringUtils.getProperties(legacyParams.getMessageInput());
		String detectorTargetHostName = detectorProperties.getProperty(ADThreadPoolExecutor.SERVER_NAME_PROPERTY);
		Integer detectorTargetHostId = legacyParams.getHostId();
		String targetHostName = legacyParams.getHostName();
		Topology topology = Topology.getInstance();
		// The OS type is looked up by the host id and the server-name value, and it decides which
		// detector kind is used.
		String detectorTargetOSType = topology.getServerOSType(detectorTargetHostId, detectorTargetHostName);
		DetectorsFactory factory = DetectorsFactory.getDetectorsFactory();
		String msgCode = i3DetectorCommand.getMsgCode();
		if (factory.hasJavaDetector(msgCode, detectorTargetOSType))
		{
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
					"Creating ADJavaDetectorTask for running command:"+msgCode + " on host:" +
							targetHostName + " type:" +detectorTargetOSType, null);
			detectorTask = new ADJavaDetectorTask(detectorTargetHostId, detectorTargetHostName, i3DetectorCommand);
		}
		else
		{
			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE,
					"Creating LegacyDetectorTask for running command:"+msgCode + " on host:" + detectorTargetHostName, null);
			// The larger of the configured task timeout and the request timeout is used; for
			// example, a config of 60000 and a request of 30000 give 60000.
			long taskTimeout = Math.max(ADConfig.getADConfig().getThreadPoolExecuterTaskTimeout(), requestTimeout);
			// Falls back to the legacy params host name when the input has no server-name
			// property.
			String hostName = detectorTargetHostName != null ? detectorTargetHostName : targetHostName;
			detectorTask = new LegacyDetectorTask(detectorTargetHostId, hostName, i3DetectorCommand, taskTimeout);
		}
		return detectorTask;
	}
	
	public void discoverServers(ADSessionProperties sessionProperties, DiscoverServerParams[] discoverParams) throws ADException
	{
		// The new tasks for all hosts are published before any of them run.
		EventsManager.getInstance().publishServerDetectionNewTasks(discoverParams);
		long requestTimeout = sessionProperties.getRequestTimeout();
		
		// Each host is added and waited on before the next one starts. A failure is logged with
		// that host's name, and the loop continues, so task failures never reach the caller.
		for (int i = 0; i < discoverParams.length; i++)
		{
			try
			{
				DiscoverServerTask discoverTask = new DiscoverServerTask(discoverParams[i], requestTimeout);
				m_threadPoolExecutor.addTask(discoverTask);
				m_threadPoolExecutor.waitUntilAllComplete(false);
			}
			catch (Exception e)
			{
				ADLogger.focalLogger.log(Level.WARNING, "1005167",
						new Object[] {discoverParams[i].getHostName()}, e);
			}
		}
	}

	/**
	 * invoke a collection of tasks in a synchronic manner.
	 */
	public void invokeAll(Collection<ADTask> tasks, long timeout) throws ADException
	{
		try
		{
			for (ADTask adTask : tasks)
			{
				m_threadPoolExecutor.addTask(adTask);
			}
			// Waits once after all tasks are queued, so the tasks can run in parallel, unlike
			// discoverServers.
			m_threadPoolExecutor.waitUntilAllComplete(false);
		}
		catch (PssInternalException e)
		{
			// Uses the same log key and exception text as init.
			ADLogger.focalLogger.log(Level.SEVERE, "1005102", new Object[] {}, e);
			throw new ADException("Unable to initialize Auto-Discovery thread pool executor",  1, e);
		}
	}

}
