/*
 * Loads logger settings from a local XML file and from the registry, merges constants into
 * LogResourceTranslator's dictionary, and applies the matching settings branch to each PssLogger.
 * getUpdatedLogger is the entry point: it reads the local data once, sets up a newly registered
 * logger, applies local settings, then starts a single daemon thread whose run method retries the
 * registry for up to an hour. When run succeeds, it updates every registered logger and wakes the
 * caller that is waiting. All state sits in static volatile fields shared by every instance, so
 * the caller that starts the thread waits up to five seconds and later callers use whatever data
 * has arrived by then.
 */
package com.sydalia.shared.logger;

import com.belderex.util.logging.Handler;
import com.belderex.util.logging.LogManager;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.util.logger.DuplicateErrorMessageFilter;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Loads logger settings from local files and from the registry and applies them to loggers.
 */
public class LoggerUpdate implements Runnable
{
	/**
	 * Registry path whose response holds a "loggers" element with one child per logger name or
	 * name prefix.
	 */
	private static final String REGISTRY_PATH   = "/registry/products/infrastructure/logger/settings/loggers/";
	public static final String REGISTRY_CONST_PATH   = "/registry/products/infrastructure/logger/settings/consts/";
	private static final String REGISTRY_CONST   = "consts";

	/**
	 * File paths passed to RegistryRequestBuilder with each request, fixed from the root folder
	 * once at class load.
	 */
	private static final String CASH_TMP_FILE       = CommunicationRootFolder.getRootFolder() + "/infra/logger/logger.backup";
	private static final String CASH_CONST_TMP_FILE = CommunicationRootFolder.getRootFolder() + "/infra/logger/consts.backup";
	/**
	 * Template for loggerNameTranslate; %r becomes the root folder.
	 */
	private static final String LOCAL_LOGGER_FILE_PATH =  "%r/infra/logger/logger.xml";
	/**
	 * Used as the %l value, so the emergency logger writes to %r/logs/precise.start.log.
	 */
	private static final String START_LOG_FILE_NAME = "precise.start";

	public static volatile Hashtable<String, Level> m_loggerMinLevels = null;

	/**
	 * Set once by startUpdateThread and never cleared here, so run is started at most once per
	 * class load.
	 */
	private static volatile LoggerUpdate m_logUpdateThread = null;
	/**
	 * run calls notifyAll on this monitor after a successful load; loadRemoteData waits on it.
	 */
	private static volatile Object m_logUpdateThreadMonitor = new Object();

	/**
	 * Set after every local load attempt, including failed ones, so loadLocalData reads the files
	 * only once until updateLoggers(true) clears the flag.
	 */
	private static volatile boolean m_updateLocalFinished = false;

	/**
	 * Stays null until run or reloadLoggers succeeds; getUpdatedLogger uses this to decide whether
	 * to fall back to local data.
	 */
	private static volatile Element m_remoteLoggerData = null;
	private static volatile Element m_localLoggerData = null;
	private static volatile String m_localServerName = null;

	/**
	 * Only the call that finds no update thread starts it, then blocks until run's notifyAll or
	 * until 5000 ms pass. Timeouts and interrupts just return, so remote data may still be null
	 * afterwards.
	 */
	private void loadRemoteData() throws PssInternalException
	{
		if(m_logUpdateThread != null)
			return;

		// Start remote data loading
		startUpdateThread();

		// This code will be inspected only at startup time
		synchronized (m_logUpdateThreadMonitor)
		{
			try
			{
				m_logUpdateThreadMonitor.wait(5000);
			}
			catch(Exception e)
			{  // ignore
			}
		}
	}

	/**
	 * Initialize Update Thread
	 */
	public static synchronized void startUpdateThread()
	{
		if(m_logUpdateThread == null)
		{
			m_logUpdateThread = new LoggerUpdate();
			// A daemon thread, so a loader that is still retrying does not keep the JVM alive.
			Thread thread = new Thread(m_logUpdateThread, "Logger_Init_thread");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Read logger properties
	 */
	private synchronized Element getRegistryData() throws PssInternalException, PssInternalException
	{
		// Sends one get for REGISTRY_PATH under request id 1 and returns the "loggers" child of
		// response 1.
		RegistryRequestBuilder registryRequestBuilder = new RegistryRequestBuilder(CASH_TMP_FILE, false);
		registryRequestBuilder.addGet(1, REGISTRY_PATH);
		RegistryResponseHandler registryResponseHandler = registryRequestBuilder.sendRequestToFocal();
		return registryResponseHandler.getResponse(1).getChild("loggers");
	}

	/**
	 * With withRefreshRegData, finding any logger loaded from local files clears
	 * m_updateLocalFinished, so the next getUpdatedLogger call reads the local files again. Each
	 * registered PssLogger is then passed back through getUpdatedLogger with only its name and
	 * local flag. Because the logger already exists, its stored product data is kept and only its
	 * settings are reapplied.
	 */
	public void updateLoggers(boolean withRefreshRegData)
	{
		if (withRefreshRegData)
		{
			Enumeration<?> e = LogManager.getLogManager().getLoggerNames();
			while (e.hasMoreElements())
			{
				String strTmp = (String)e.nextElement();
				com.belderex.util.logging.Logger log = PssLogger.getLogger(strTmp);
				if (log instanceof PssLogger)
				{
					PssLogger logTmp = (PssLogger)log;
					if (logTmp.isLoadedFromLocal())
					{
						m_updateLocalFinished = false;
					}
				}
			}
		}

		Enumeration<?> e = LogManager.getLogManager().getLoggerNames();
		while (e.hasMoreElements())
		{
			String strTmp = (String)e.nextElement();
			com.belderex.util.logging.Logger log = PssLogger.getLogger(strTmp);
			if (log instanceof PssLogger)
			{
				getUpdatedLogger(strTmp, null, null, null, null, null, false, null, ((PssLogger) log).isLoadedFromLocal(), null);
			}
		}
	}

	/**
	 * Reads the logger settings and constants from the registry again, and applies them, with the
	 * local files read again, to every logger.
	 */
	public void reloadLoggers() throws PssInternalException
	{
		// A registry failure propagates to the caller; if the constants request fails, the new
		// logger settings are already stored but no logger has been updated.
		m_remoteLoggerData = getRegistryData();
		fillTranslatorConsts(getConstantsFromRegistry());
		updateLoggers(true);
	}

	/**
	 * Resolved once and cached; any exception from SiteConfigParms fixes the name as "local" for
	 * good.
	 */
	private String getLocalServerName()
	{
		if (m_localServerName == null)
		{
			try
			{
				m_localServerName = new SiteConfigParms().getLocalName();
			} catch (Exception e)
			{
				m_localServerName = "local";
			}
		}
		return m_localServerName;
	}

	/**
	 * Create new updated logger with parameters from registry
	 *
	 * @param loggerName
	 *            name for logger
	 */
	public Logger getUpdatedLogger(String loggerName, String serverName,
								   String productCode, String installationCode,
								   String instanceName, String technologyCode,
								   boolean useSubFoldersPerInstance, String loggerAlias,
								   boolean isloggerLocal, InstanceNameTranslator insnameTrans)
	{
		// The logging.uselocal system property, compared with TRUE in upper case, forces
		// local-only handling for this call.
		String localProperty = System.getProperty("logging.uselocal");
		if (localProperty != null && EnhancedString.upper(localProperty).equals("TRUE"))
		{
			isloggerLocal = true;
		}

		loadLocalData();
		// Existence is checked before PssLogger.getLogger, so that only a name that is not yet
		// registered gets product data, alias, local flag and translator.
		boolean isLoggerExist = isLoggerExist(loggerName);
		PssLogger logger = (PssLogger) PssLogger.getLogger(loggerName);
		if (!isLoggerExist)
		{
			// A null server name defaults to the cached local name, which is also stored as the
			// local server name.
			if (serverName == null)
			{
				serverName = getLocalServerName();
			}
			logger.setProductDataHolder(
					serverName,
					getLocalServerName(),
					productCode,
					installationCode,
					instanceName,
					technologyCode);
		// create new logger
			logger.setUseSubFoldersPerInstance(useSubFoldersPerInstance);
			logger.setLoggerAlias(loggerAlias);
			logger.setLoadedFromLocal(isloggerLocal);
			logger.setInstanceTranslater(insnameTrans);
		}
			//update logger from local source
		if (isloggerLocal || (m_localLoggerData != null && m_remoteLoggerData == null))
		{
			logger.update(getLoggerBranch(m_localLoggerData, loggerName));
		}

		//start remote load assume loadRemoteData now  return immediately if load in progress
		if (isloggerLocal == false)
		{
			try
			{
				loadRemoteData();
			}
			catch (PssInternalException e)
			{
				getEmergencyProjectLogger("com.sydalia.logger.Emergency")
					.log(Level.SEVERE, "-1", "Logger initialization failed",
					new Object[]
					{ LoggerOperations.loggerNameTranslate(null, LOCAL_LOGGER_FILE_PATH, null,
								null, null, null, null, null, false, null)},
					e);
			}
		}
		//Update from remote source if was not launched local initialization
		if (isloggerLocal == false && m_remoteLoggerData != null)
		{
			logger.update(getLoggerBranch(m_remoteLoggerData, loggerName));
		}
		else if (m_localLoggerData == null)
		{
			//local and remote sources absence - create emergency logger
			getEmergencyProjectLogger(loggerName);
		}
		return logger;
	}

	/**
	 * Lookup order is the exact child name, then a child whose name is a prefix of loggerName,
	 * then "default-java". Among prefix matches, a later one replaces the current one unless the
	 * current name starts with it. Example: for "a.b.c" with children "a" then "a.b", "a.b" is
	 * chosen; in the reverse order "a.b" is kept. Returns null for null data or when nothing
	 * matches.
	 */
	private Element getLoggerBranch(Element loggerProperty, String loggerName)
	{
		if (loggerProperty == null)
			return null;
		Element elTmp = loggerProperty.getChild(loggerName);
		if (elTmp == null)
		{
			//Find node with logger name prefix.
			String prefixName = null;
			for (Iterator<?> I = loggerProperty.getChildren().iterator(); I.hasNext(); )
			{
				Element elPrefixFound = (Element)I.next();
				if (loggerName.startsWith(elPrefixFound.getName()))
				{
					if (prefixName == null)
					{
						prefixName = elPrefixFound.getName();
						elTmp = elPrefixFound;
					}
					else if (prefixName.startsWith(elPrefixFound.getName()) == false)
					{
						prefixName = elPrefixFound.getName();
						elTmp = elPrefixFound;
					}
				}
			}
		}
		if (elTmp == null) //try default-java properties
		{
			elTmp = loggerProperty.getChild("default-java");
		}
		return elTmp;
	}

	/**
	 * Checks is logger registred on manager
	 *
	 * @param name
	 *            logger name to check
	 * @return check result
	 */
	private boolean isLoggerExist(String name)
	{
		// Linear scan over every name the LogManager holds.
		Enumeration<?> e = LogManager.getLogManager().getLoggerNames();
		while (e.hasMoreElements())
		{
			String strTmp = (String)e.nextElement();
			if (name.equals(strTmp))
				return true;
		}
		return false;
	}

	/**
	 * Reads logger.xml and consts.xml under the root folder. A failure in either is logged to the
	 * emergency logger, and the finally block still marks loading as finished, so there is no
	 * retry until updateLoggers(true). If only consts.xml fails, the logger data from logger.xml
	 * stays loaded.
	 */
	private void loadLocalData()
	{
		if(m_updateLocalFinished)
			return;
		// Load local logger data
		try
		{
			m_localLoggerData =
				new XmlBuilder(LoggerOperations.loggerNameTranslate(null,
				LOCAL_LOGGER_FILE_PATH, null,
				null, null, null, null, null, false, null)).getRoot();

			Element localConstsData =
				new XmlBuilder(LoggerOperations.loggerNameTranslate(null, "%r/infra/logger/consts.xml", null,
				null, null, null, null, null, false, null)).getRoot();

			fillTranslatorConsts(localConstsData);
		}
		catch (Exception e)
		{
			getEmergencyProjectLogger("com.sydalia.logger.Emergency")
			.log(Level.SEVERE, "-1", "Local logger initialization error",
			new Object[]
				{ LoggerOperations.loggerNameTranslate(null, LOCAL_LOGGER_FILE_PATH, null,
							null, null, null, null, null, false, null)},
			e);
			return;
		}
		finally
		{
			m_updateLocalFinished = true;
		}
	}

	/**
	 * Copies every child of "product-name" and "expand-string" into the shared dictionary, keyed
	 * by element name with trimmed text, overwriting entries that have the same name. Both
	 * children must be present in root.
	 */
	private void fillTranslatorConsts(Element root)
	{
		for (Iterator<?> i = root.getChild("product-name").getChildren().iterator(); i.hasNext(); )
		{
			Element elConst = (Element)i.next();
			LogResourceTranslator.translationDictionary.put(elConst.getName(), elConst.getTextTrim());
		}
		for (Iterator<?> i = root.getChild("expand-string").getChildren().iterator(); i.hasNext(); )
		{
			Element elConst = (Element)i.next();
			LogResourceTranslator.translationDictionary.put(elConst.getName(), elConst.getTextTrim());
		}
	}

	private static Element getConstantsFromRegistry() throws PssInternalException
	{
		RegistryRequestBuilder registryRequestBuilder = new RegistryRequestBuilder(CASH_CONST_TMP_FILE, false);
		registryRequestBuilder.addGet(1, REGISTRY_CONST_PATH);
		// Passes 30000 to sendRequestToFocal, where getRegistryData uses the no-argument form.
		RegistryResponseHandler registryResponseHandler = registryRequestBuilder.sendRequestToFocal(30000);
		return registryResponseHandler.getResponse(1).getChild(REGISTRY_CONST);
	}

	/**
	 * Sets level CONFIG, a DuplicateErrorMessageFilter and a single LogFormatter file handler on
	 * the start log. If the handler cannot be created, the logger keeps no handlers and the error
	 * is only printed.
	 */
	private static Logger getEmergencyProjectLogger(String loggerName)
	{
		com.belderex.util.logging.Logger logger = PssLogger.getLogger(loggerName);
		logger.setLevel(Level.CONFIG);

		/*** Add filter to avoid duplication of error messages ****/
		logger.setFilter(new DuplicateErrorMessageFilter());
		((PssLogger)logger).removeAllHandlers();

		Handler handler;
		try
		{
			handler = LoggerOperations.createFileHandler(LoggerOperations.loggerNameTranslate(START_LOG_FILE_NAME, "%r/logs/%l.log", null,
															null, null, null, null, null, false, null),
															Level.CONFIG);
			handler.setFormatter(new LogFormatter());
			logger.addHandler(handler);
		} catch (IOException e)
		{
			PssInternalException.printMessageStackTrace(e);
		}
		return (Logger)logger;
	}

	@Override
	public void run()
	{
		// Retries until both the registry settings and the constants load, sleeping 1000, then
		// 2000, 3000 and so on between tries. After the one-hour deadline, the next failure ends
		// the thread with a message on stderr.
		final long endTime = System.currentTimeMillis() + 3600000; // 1 hour
		long sleepTime = 1000;

		while (true)
		{
			try
			{
				m_remoteLoggerData = getRegistryData();
				fillTranslatorConsts(getConstantsFromRegistry());
				updateLoggers(false);

				// Wakes the waiting loadRemoteData caller only after the loggers have been
				// updated.
				synchronized (m_logUpdateThreadMonitor)
				{
					m_logUpdateThreadMonitor.notifyAll();
				}
				break;
			} catch (Exception e)
			{
				if (System.currentTimeMillis() > endTime)
				{
					System.err.println("Loger initialization failed.");
					PssInternalException.printMessageStackTrace(e);
					break;
				}
				EnhancedTime.sleep(sleepTime);
				sleepTime += 1000;
			}
		}
	}
}
