/*
 * Reads the adConfiguration XML once into plain fields and exposes them through getters, normally
 * through one process-wide shared instance. getADConfig lazily builds that instance under a class
 * lock, and the constructor runs loadConfiguration, which walks the root's sessions, queries,
 * threadPoolExecutor, topology, manage (with nested jmx and ivp), detection and DB children,
 * passing a fallback value to every ConfigUtils lookup. A load failure is logged and raised as
 * ADException, which getADConfig turns into an unchecked ADRuntimeException. Apart from
 * setUseSudo, nothing changes the values after loading; the remote-folder getters combine the
 * stored text with a caller-supplied hostname on each call.
 */
package com.sydalia.autodiscovery;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.client.ADRuntimeException;
import com.sydalia.autodiscovery.shared.ConfigurationException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.ConfigUtils;
import com.sydalia.autodiscovery.shared.util.I3Util;
import com.sydalia.shared.logger.Level;

import org.jdom.Element;

public class ADConfig
{
  /**
   * Shared instance created by getADConfig; it stays null until a load succeeds, so a failed load
   * is tried again on the next call.
   */
  private static ADConfig m_adConfig;
  private String m_i3ListenerSessionIsConnectedMsgCode;
  private String m_i3ListenerSessionIsConnectedReply;
  private long m_i3ListenerSessionTimeout;
  private String m_i3ListenerSessionI3Encoding;
  private long m_queriesTimeout;
  private long m_threadPoolExecuterTaskTimeout;
  private int m_numberOfThreads;
  private int m_topologyLegacyResultsCacheSize;
  private String m_sessionConfigurationFile;
  private String m_sessionConfigurationRegistry;
  private String m_infraSessionUnixRemoteInjectionFolder;
  private String m_unixRemoteInjectionFolderToClean;
  private String m_infraSessionWindowsRemoteInjectionFolder;
  private String m_windowsRemoteInjectionFolderToClean;
  private boolean m_infraSessionCleanupRemoteInjectionFolder;
  private long m_infraSessionTimeout;
  private String m_ADVersion;
  private int m_detectionFailuresToSave;
  private int m_detectionPartialFailuresToSave;
  private boolean m_JMXIsEnabled;
  private int m_JMXPort;
  private String m_IVPReportFileName;
  private int m_IVPHistoryFilesNumber;
  private int m_maxSessionPoolSize;
  private long m_poolCleanerInterval;
  private long m_idleSessionTimeout;
  private int m_genericElementCacheSize;
  private boolean m_useSudo;
  private String m_hibernateLogLevel;
  /**
   * Name handed to I3Util.getConfigXMLRootElement; the ENTRY_ constants hold the element names
   * that loadConfiguration reads, but loadConfiguration spells them as literals, so editing a
   * constant does not change what is read and the two must be kept in step by hand.
   */
  public static final String CONFIG_FILENAME = "adConfiguration";
  public static final String ENTRY_SESSSIONS = "sessions";
  public static final String ENTRY_SESSSIONS_I3LISTENERSESSION = "I3ListenerSession";
  public static final String ENTRY_I3LISTENERSESSION_ISCONNECTEDMSGCODE = "isConnectedMsgCode";
  public static final String ENTRY_I3LISTENERSESSION_ISCONNECTEDREPLY = "isConnectedReply";
  /**
   * The key timeout is used in three sections; each lookup is made against a different parent
   * element, so the three values stay separate.
   */
  public static final String ENTRY_I3LISTENERSESSION_TIMEOUT = "timeout";
  public static final String ENTRY_I3LISTENERSESSION_I3ENCODING = "i3Encoding";
  public static final String ENTRY_SESSIONS_INFRASESSIONWRAPPER = "InfraSessionWrapper";
  public static final String ENTRY_INFRASESSIONWRAPPER_WINDOWS_REMOTE_INJECTION_FOLDER = "windowsRemoteInjectionFolder";
  public static final String ENTRY_INFRASESSIONWRAPPER_UNIX_REMOTE_INJECTION_FOLDER = "unixRemoteInjectionFolder";
  public static final String ENTRY_UNIX_REMOTE_INJECTION_FOLDER_TO_CLEAN = "unixRemoteInjectionFolderToClean";
  public static final String ENTRY_WINDOWS_REMOTE_INJECTION_FOLDER_TO_CLEAN = "windowsRemoteInjectionFolderToClean";
  public static final String ENTRY_INFRASESSIONWRAPPER_CLEANUP_INJECION_FOLDER = "cleanupRemoteInjectionFolder";
  public static final String ENTRY_INFRASESSIONWRAPPER_TIMEOUT = "timeout";
  public static final String ENTRY_SESSION_POOL = "sessionPool";
  public static final String ENTRY_MAX_SESSION_POOL_SIZE = "maxSessionPoolSize";
  public static final String ENTRY_POOL_CLEANER_INTERVAL = "poolCleanerInterval";
  public static final String ENTRY_IDLE_SESSION_TIMEOUT = "idleSessionTimeout";
  /**
   * The triple s is part of the key; the XML element must be spelled the same way for the setting
   * to be read.
   */
  public static final String ENTRY_SESSIONS_SESSIONCONFIGURATIONFILE = "sesssionConfigurationFile";
  public static final String ENTRY_SESSIONS_SESSIONCONFIGURATIONREGISTRY = "sesssionConfigurationRegistry";
  public static final String ENTRY_QUERIES = "queries";
  public static final String ENTRY_QUERIES_TIMEOUT = "timeout";
  public static final String ENTRY_THREADPOOLEXECUTOR = "threadPoolExecutor";
  public static final String ENTRY_THREADPOOLEXECUTOR_TIMEOUT = "taskTimeout";
  public static final String ENTRY_THREADPOOLEXECUTOR_THREADSNUMBER = "numberOfThreads";
  public static final String ENTRY_TOPOLOGY = "topology";
  public static final String ENTRY_TOPOLOGY_LEGACY = "legacyResultsCacheSize";
  public static final String ENTRY_MANAGE = "manage";
  public static final String ENTRY_MANAGE_AD_VERSION = "autoDiscoveryVersion";
  public static final String ENTRY_MANAGE_DETECTION_FAUILURES_TO_SAVE = "detectionFailuresToSave";
  public static final String ENTRY_MANAGE_DETECTION_PARTIAL_FAUILURES_TO_SAVE = "detectionPartialFailuresToSave";
  public static final String ENTRY_JMX = "jmx";
  public static final String ENTRY_JMX_IS_ENABLED = "isEnabled";
  public static final String ENTRY_JMX_PORT = "port";
  public static final String ENTRY_IVP = "ivp";
  public static final String ENTRY_IVP_REPORT_NAME = "reportFileName";
  public static final String ENTRY_IVP_HISTORY_FILES_NUMBER = "historyFilesNumber";
  public static final String ENTRY_DETECTION = "detection";
  public static final String ENTRY_GENERIC_ELEMENT_CACHE_SIZE = "genericElementCacheSize";
  public static final String ENTRY_USE_SUDO = "useSudo";
  public static final String ENTRY_DB = "DB";
  private static final String ENTRY_HIBERNATE_LOG_LEVEL = "hibernateLogLevel";
  /**
   * Computed once when the class is loaded, independent of the configuration file and of any
   * instance.
   */
  private static boolean m_isI3Embedded = I3Util.isI3Embedded();
  
  public boolean isI3Embedded()
  {
    return m_isI3Embedded;
  }
  
  /**
   * Public, so a direct caller gets a fresh instance that reads the file again instead of the
   * shared one.
   */
  public ADConfig()
    throws ADException
  {
    loadConfiguration();
  }
  
  /**
   * Synchronized on the class, so concurrent first calls build only one instance; an ADException
   * from loading is wrapped with code 1, while unchecked exceptions pass through unwrapped.
   */
  public static synchronized ADConfig getADConfig()
    throws ADRuntimeException
  {
    if (m_adConfig == null) {
      try
      {
        m_adConfig = new ADConfig();
      }
      catch (ADException e)
      {
        throw new ADRuntimeException(1, "Unable to load file adConfiguration", e);
      }
    }
    return m_adConfig;
  }
  
  /**
   * Fills the fields section by section; only ConfigurationException is caught, so any other
   * exception leaves the method directly, and in both cases the constructor fails and the partly
   * filled instance is never returned.
   */
  private void loadConfiguration()
    throws ADException
  {
    try
    {
      Element discoveryRootElement = I3Util.getConfigXMLRootElement("adConfiguration");
      
      // sessions is the parent of three subsections and also holds the two session-configuration
      // paths directly.
      Element sessionsElement = discoveryRootElement.getChild("sessions");
      
      Element sessionI3ListenerElement = sessionsElement.getChild("I3ListenerSession");
      // Each ConfigUtils call names a parent element, a key and, as its last argument, the
      // fallback it is given.
      m_i3ListenerSessionIsConnectedMsgCode = ConfigUtils.getStringValue(sessionI3ListenerElement, "isConnectedMsgCode", "in-ping-pong");
      m_i3ListenerSessionIsConnectedReply = ConfigUtils.getStringValue(sessionI3ListenerElement, "isConnectedReply", "PONG");
      m_i3ListenerSessionTimeout = ConfigUtils.getLongValue(sessionI3ListenerElement, "timeout", 5000L);
      m_i3ListenerSessionI3Encoding = ConfigUtils.getStringValue(sessionI3ListenerElement, "i3Encoding", "UTF-8");
      
      Element sessionInfraWrapperElement = sessionsElement.getChild("InfraSessionWrapper");
      // The injection-folder fallbacks contain a $localHostName token; no substitution happens
      // here, the getters below do it per call.
      m_infraSessionWindowsRemoteInjectionFolder = ConfigUtils.getStringValue(sessionInfraWrapperElement, "windowsRemoteInjectionFolder", "c:\\tmp\\$localHostName");
      m_infraSessionUnixRemoteInjectionFolder = ConfigUtils.getStringValue(sessionInfraWrapperElement, "unixRemoteInjectionFolder", "/tmp/auto-discovery/$localHostName");
      m_unixRemoteInjectionFolderToClean = ConfigUtils.getStringValue(sessionInfraWrapperElement, "unixRemoteInjectionFolderToClean", "/tmp/auto-discovery");
      m_windowsRemoteInjectionFolderToClean = ConfigUtils.getStringValue(sessionInfraWrapperElement, "windowsRemoteInjectionFolderToClean", "c:\\tmp");
      m_infraSessionCleanupRemoteInjectionFolder = ConfigUtils.getBooleanValue(sessionInfraWrapperElement, "cleanupRemoteInjectionFolder", true);
      m_infraSessionTimeout = ConfigUtils.getLongValue(sessionInfraWrapperElement, "timeout", 120000L);
      
      Element sessionPoolElement = sessionsElement.getChild("sessionPool");
      m_maxSessionPoolSize = ConfigUtils.getIntValue(sessionPoolElement, "maxSessionPoolSize", 50);
      // Both pool values are read with getIntValue and widened into long fields, so the fallback
      // 300000 is stored as 300000L.
      m_idleSessionTimeout = ConfigUtils.getIntValue(sessionPoolElement, "idleSessionTimeout", 300000);
      m_poolCleanerInterval = ConfigUtils.getIntValue(sessionPoolElement, "poolCleanerInterval", 300000);
      
      m_sessionConfigurationFile = 
        ConfigUtils.getStringValue(sessionsElement, "sesssionConfigurationFile", "./products/i3fp/registry/auto-discovery/resources/sessionConfiguration.xml");
      m_sessionConfigurationRegistry = 
        ConfigUtils.getStringValue(sessionsElement, "sesssionConfigurationRegistry", "registry/products/auto-discovery/sessionConfiguration.xml");
      
      Element queriesElement = discoveryRootElement.getChild("queries");
      m_queriesTimeout = ConfigUtils.getLongValue(queriesElement, "timeout", 20001L);
      
      Element threadPoolExecutorElement = discoveryRootElement.getChild("threadPoolExecutor");
      // The task timeout is read as long and the thread count as int from the same
      // threadPoolExecutor element.
      m_threadPoolExecuterTaskTimeout = ConfigUtils.getLongValue(threadPoolExecutorElement, "taskTimeout", 300001L);
      m_numberOfThreads = ConfigUtils.getIntValue(threadPoolExecutorElement, "numberOfThreads", 3);
      
      Element topologyElement = discoveryRootElement.getChild("topology");
      m_topologyLegacyResultsCacheSize = ConfigUtils.getIntValue(topologyElement, "legacyResultsCacheSize", 5);
      
      Element manageElement = discoveryRootElement.getChild("manage");
      // manage holds its own values and is also the parent of the jmx and ivp sections read next.
      m_ADVersion = ConfigUtils.getStringValue(manageElement, "autoDiscoveryVersion", "AutoDiscovery V8.0");
      m_detectionFailuresToSave = ConfigUtils.getIntValue(manageElement, "detectionFailuresToSave", 10);
      m_detectionPartialFailuresToSave = ConfigUtils.getIntValue(manageElement, "detectionPartialFailuresToSave", 10);
      
      // jmx and ivp are looked up under manage, not under the root, so in the file they must be
      // nested inside manage.
      Element jmxElement = manageElement.getChild("jmx");
      m_JMXIsEnabled = ConfigUtils.getBooleanValue(jmxElement, "isEnabled", true);
      m_JMXPort = ConfigUtils.getIntValue(jmxElement, "port", 20771);
      
      Element ivpElement = manageElement.getChild("ivp");
      m_IVPReportFileName = ConfigUtils.getStringValue(ivpElement, "reportFileName", "./products/auto-discovery/logs/psad_ivp_report");
      
      m_IVPHistoryFilesNumber = ConfigUtils.getIntValue(ivpElement, "historyFilesNumber", 5);
      
      Element detectionElement = discoveryRootElement.getChild("detection");
      m_genericElementCacheSize = ConfigUtils.getIntValue(detectionElement, "genericElementCacheSize", 10);
      m_useSudo = ConfigUtils.getBooleanValue(detectionElement, "useSudo", false);
      
      Element dbElement = discoveryRootElement.getChild("DB");
      m_hibernateLogLevel = ConfigUtils.getStringValue(dbElement, "hibernateLogLevel", "WARNING");
    }
    catch (ConfigurationException e)
    {
      // The same code and parameters go into the SEVERE log entry and into the thrown ADException
      // along with the original cause, so the log line and the raised error describe the same
      // failure.
      Object[] params = { "adConfiguration", "Error loading the file from I3, or the FileSystem" };
      ADLogger.focalLogger.log(Level.SEVERE, "1005005", params, e);
      throw new ADException("1005005", params, 8, e);
    }
  }
  
  public String getI3ListenerSessionIsConnectedMsgCode()
  {
    return m_i3ListenerSessionIsConnectedMsgCode;
  }
  
  public String getI3ListenerSessionIsConnectedReply()
  {
    return m_i3ListenerSessionIsConnectedReply;
  }
  
  public long getI3ListenerSessionTimeout()
  {
    return m_i3ListenerSessionTimeout;
  }
  
  public String getI3ListenerSessionI3Encoding()
  {
    return m_i3ListenerSessionI3Encoding;
  }
  
  /**
   * Passes the stored cleanup folder and the caller's hostname to
   * ConfigUtils.replaceHostNameVariable on every call; the stored field itself is never
   * reassigned, so one instance can serve many hostnames.
   */
  public String getUnixRemoteInjectionFolderToClean(String hostname)
  {
    String cleanupFolder = ConfigUtils.replaceHostNameVariable(m_unixRemoteInjectionFolderToClean, hostname);
    
    return cleanupFolder;
  }
  
  public String getWindowsRemoteInjectionFolderToClean(String hostname)
  {
    String cleanupFolder = ConfigUtils.replaceHostNameVariable(m_windowsRemoteInjectionFolderToClean, hostname);
    
    return cleanupFolder;
  }
  
  /**
   * Same per-call hostname substitution, applied to the injection folder template; with the
   * fallback value the text before substitution is /tmp/auto-discovery/$localHostName.
   */
  public String getInfraSessionUnixRemoteInjectionFolder(String hostname)
  {
    String targetdir = ConfigUtils.replaceHostNameVariable(m_infraSessionUnixRemoteInjectionFolder, hostname);
    
    return targetdir;
  }
  
  /**
   * Windows counterpart of the previous getter; its fallback template is c:\tmp\$localHostName
   * once Java unescapes the backslashes.
   */
  public String getInfraSessionWindowsRemoteInjectionFolder(String hostname)
  {
    String targetdir = ConfigUtils.replaceHostNameVariable(m_infraSessionWindowsRemoteInjectionFolder, hostname);
    
    return targetdir;
  }
  
  public boolean getInfraSessionCleanupInjectionFolder()
  {
    return m_infraSessionCleanupRemoteInjectionFolder;
  }
  
  public long getInfraSessionTimeout()
  {
    return m_infraSessionTimeout;
  }
  
  public long getQueriesTimeout()
  {
    return m_queriesTimeout;
  }
  
  public long getThreadPoolExecuterTaskTimeout()
  {
    return m_threadPoolExecuterTaskTimeout;
  }
  
  public int getNumberOfThreads()
  {
    return m_numberOfThreads;
  }
  
  public int geTopologyLegacyResultsCacheSize()
  {
    return m_topologyLegacyResultsCacheSize;
  }
  
  public String getSessionConfigurationFile()
  {
    return m_sessionConfigurationFile;
  }
  
  public String getSessionConfigurationRegistry()
  {
    return m_sessionConfigurationRegistry;
  }
  
  public String getADVersion()
  {
    return m_ADVersion;
  }
  
  public int getDetectionFailuresToSave()
  {
    return m_detectionFailuresToSave;
  }
  
  public int getDetectionPartialFailuresToSave()
  {
    return m_detectionPartialFailuresToSave;
  }
  
  public boolean getJMXIsEnabled()
  {
    return m_JMXIsEnabled;
  }
  
  public int getJMXPort()
  {
    return m_JMXPort;
  }
  
  public String getIVPReportFileName()
  {
    return m_IVPReportFileName;
  }
  
  public int getIVPHistoryFilesNumber()
  {
    return m_IVPHistoryFilesNumber;
  }
  
  public int getGenericElementCacheSize()
  {
    return m_genericElementCacheSize;
  }
  
  public boolean getUseSudo()
  {
    return m_useSudo;
  }
  
  /**
   * The only setter; it changes the shared instance returned by getADConfig, so every caller
   * holding it sees the new value, and the file on disk is not rewritten.
   */
  public void setUseSudo(boolean useSudo)
  {
    m_useSudo = useSudo;
  }
  
  public int getMaxSessionPoolSize()
  {
    return m_maxSessionPoolSize;
  }
  
  public long getPoolCleanerInterval()
  {
    return m_poolCleanerInterval;
  }
  
  public long getIdleSessionTimeout()
  {
    return m_idleSessionTimeout;
  }
  
  public String getHibernateLogLevel()
  {
    return m_hibernateLogLevel;
  }
}
