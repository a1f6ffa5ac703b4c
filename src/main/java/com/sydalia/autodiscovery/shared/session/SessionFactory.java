package com.sydalia.autodiscovery.shared.session;

import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SessionFactory class is used to create sessions for a given OS type
 */

public class SessionFactory
{

    /**
     * This is a Map of SessionFactory instances, where the key for this map is the name of configuration file
     * According to the string (name of configuration file or registry location):
     * The key for the hashMap is generated, under the following rules:
     * <ul>
     * <li> file servers configurations is concat by the String: * <li>_File</li>
     * <li> registry servers configurations is concat by the String: * <li>_Registry</li>
     * </ul>
     */
    private static Map<String, SessionFactory> m_factoriesConfigMap = new HashMap<String, SessionFactory>();
    
    /**
     * Default name of the configuration file
     */
    private static final String DEFAULT_CONFIG_FILE="./sessionConfiguration.xml";
    
    /**
     * Default name of the configuration of registry location
     */
    private static final String DEFAULT_REGISTRY_CONFIG_FILE = "/registry/products/auto-discovery/sessionConfiguration.xml";
    
    /**
     * SessionConfig used for this session factory instance
     */
    private SessionConfig m_sessionConfig;


	/**
     * Hidden constructor, in order to avoid creating of instance,
     * so the only way to create instance is using static methods:
     * @param sessionConfig session configuration
     * */
    private SessionFactory(SessionConfig sessionConfig)
    {        
        m_sessionConfig = sessionConfig;
    }


    /**
     * This method returns the singleton instance of SessionFactory (default properties)
     * file name for the session configuration is expected to be sessionConfiguration.xml
     * and is expected to reside in working directory.
     * @return SessionFactory
     */
    public static SessionFactory getInstance() 
    {
        return getFactoryInstance(DEFAULT_CONFIG_FILE, false);
    }


    /**
     * This method returns the singleton instance of SessionFactory
     * @param configurationFileName : SessionConfiguration properties from custom file
     * @return SessionFactory
     */
    public static SessionFactory getInstance(String configurationFileName)
    {
        return getFactoryInstance(configurationFileName, false);
    }
    
    /**
     * This method returns the SessionFactory instance for the given registry location
     * @param configRegistryName registry location of the session configuration
     * @return SessionFactory
     */
    public static SessionFactory getInstanceByi3RegistryConfig(String configRegistryName)
    {
    	return getFactoryInstance(configRegistryName, true);
    }

    /**
     * This method returns the singleton instance of SessionFactory (default properties)
     * read from the default registry location of the session configuration.
     * @return SessionFactory
     */
    public static SessionFactory getInstanceByi3RegistryConfig() 
    {
        // Read configuration file and create instance of SessionFactory
    	return getInstanceByi3RegistryConfig(DEFAULT_REGISTRY_CONFIG_FILE);
    }    

    
    /**
     * This method returns the singleton instance of SessionFactory for the given path
     * 
     * @return SessionFactory
     */
    private synchronized static SessionFactory getFactoryInstance(String path, boolean isFromRegistry) 
    {    	
    	String key;
    	if (isFromRegistry) {
    		key = path + "_Registry";
    	}
    	else {
    		key = path + "_File";
    	}
    	
        SessionFactory factory = m_factoriesConfigMap.get(key);
        if (factory==null)
        {            
            // Read configuration file and create instance of SessionFactory
            SessionConfig sessionConfig = new SessionConfig(path, isFromRegistry);
            
            factory = new SessionFactory(sessionConfig);
            
            // Insert to the HashMap
            m_factoriesConfigMap.put(key, factory);
        }
        
        return factory;
    }
    
    /**
     * Returns the session configuration created for this factory instance.
     * 
     * @return SessionConfig
     */
    public SessionConfig getSessionConfig()
    {
        return m_sessionConfig;
    }

    /**
     * Returns a created, connect and logged in session instance based on the given hostname, hostOsType, userName and
     * password where the enforceSecured parameter is false by default
     *
     * @param hostName  String
     * @param hostOSType String
     * @param user String
     * @param password  String
     * @return Session  Non secured session for given host, user, password, of given hostOSType is returned
     * @throws SessionException
     */
    public Session getSession(String hostName, String hostOSType, String user, String password) throws SessionException
    {
        return getSession(hostName, hostOSType, user, password, false);
    }

    /**
     * Returns a created, connect and logged in session instance based on the given hostname, hostOsType, userName and
     * password and the given enforceSecured flag.
     *
     * @param hostName  String
     * @param hostOSType String
     * @param user     String
     * @param password String
     * @param enforceSecuredSession Should the session created be secured
     * @return Session The session object
     * @throws SessionException
     */
    public Session getSession(String hostName, String hostOSType, String user,
                              String password, boolean enforceSecuredSession) throws SessionException
    {
        return getSession(null, hostName, hostOSType, user, password, enforceSecuredSession);
    }

    /**
     * Returns a created, connect and logged in session instance based on the given hostname, hostOsType, userName and
     * password and the given enforceSecured flag.
     * @param serverId
     * @param hostName  String
     * @param hostOSType String
     * @param user     String
     * @param password String
     * @param enforceSecuredSession Should the session created be secured
     * @return Session The session object
     * @throws SessionException
     */
    public Session getSession(Integer serverId, String hostName, String hostOSType,
                                String user, String password, boolean enforceSecuredSession) throws SessionException
    {

        // Create persistent session with connection properties
        ConnectionProperties connectionProperties = new ConnectionProperties(serverId, hostName, hostOSType, user, password, enforceSecuredSession);

        return getSession(connectionProperties);
    }


    /**
     * This method returns connected and logged in session
     * @param connectionProperties ConnectionProperties
     * @return Session instance
     * @throws SessionException in case of failure
     */
    public Session getSession(ConnectionProperties connectionProperties) throws SessionException
    {
        Session rcSession=null;
        Throwable lastSessionThrowableException = null;       
        String hostOSType=connectionProperties.getHostOSType();
        if (hostOSType==null)
        {
            Object[] resourceArgs=new Object[] {connectionProperties.getHostName()};
            ADLogger.sharedlogger.log(Level.SEVERE, "1005060", resourceArgs);        
            throw new SessionException("1005060",resourceArgs, 6);
        }

        // Read enforceSecuredSession flag from connection connectionProperties
        boolean enforceSecuredSession = connectionProperties.getEnforceSecuredSession();

        int i;
        List<String> availableSessionsList=m_sessionConfig.getAvailableSessions(connectionProperties.getHostOSType(), connectionProperties.getServerId(), connectionProperties.getHostName(), enforceSecuredSession);
       
        // Try the available session types in order until one connects
        for (i=0; i < availableSessionsList.size(); i++)
        {
        	ADLogger.sharedlogger.log(Level.FINEST, ADLogger.NO_RESOURCE, "Starting to create session: " + availableSessionsList.get(i) + " on host:" + connectionProperties.getHostName(), null);
        	
            Session sessionImp=null;
            try
            {
                // Create instance of the session using java reflection
                sessionImp = createSessionObject(availableSessionsList.get(i), (ConnectionProperties)connectionProperties.clone());
                // Tries to cConnect and authenticate/authorize the user
                sessionImp.connectAndLogin();
                rcSession=sessionImp;
                break;
            }
            catch (Throwable throwable)
            {
                lastSessionThrowableException = throwable;
                ADLogger.sharedlogger.log(Level.CONFIG, "1005009", new Object[]{sessionImp}, throwable);
                
                // Close the current session, and return exception to appropriate message
                if (sessionImp!=null) sessionImp.close();
                sessionImp=null;
                
                // In case of Unknown Host exception stop session connection attempts (by returning the rcSession as null)
                if (throwable.getCause() instanceof UnknownHostException)
                {
                    rcSession=null;
                    break;
                }
                if (throwable instanceof SessionException) {
                	SessionException sessionExceptionEx = (SessionException) throwable;
                	if (sessionExceptionEx.getExceptionStatus() == 3) {
                		throw (SessionException)throwable;
                	}
                }
            }
        }
        if (rcSession == null) {        
        	ADLogger.sharedlogger.log(Level.SEVERE, "1005021", new Object[] {connectionProperties.getHostName()});
        	throw new SessionException("Unable to create session to remote host:" + connectionProperties.getHostName() + ". Check the trace log file", 6,lastSessionThrowableException);
        }
        else {   
        	if(ADLogger.finerActive(ADLogger.sharedlogger)) {
        		ADLogger.sharedlogger.log(Level.FINER, ADLogger.NO_RESOURCE, "SessionFactory has created session:" + rcSession.getSessionType() + " to host:" + connectionProperties.getHostName(), null);
            }

            HostsTransportCache.setChosenSessionForHost(rcSession.getConnectionProperties().getServerId(), rcSession.getConnectionProperties().getHostName(), rcSession.getClass().getName());
        }

        return rcSession;
    }


    /**
     * Create instance of specified class, using specified connectionProperties and SessionConfig
     * for initialization
     * @param className - Fully qualified class name
     * @param connectionProperties - connectionProperties
     * @return Session - new instance of class
     * @throws SessionException - in case of any failure
     */
    private Session createSessionObject(String className, ConnectionProperties connectionProperties) throws SessionException
    {
        // Instruct constructor to create instance with properties parameter
        Class<?>[] constructorArgsType={ ConnectionProperties.class, SessionConfig.class };
        Object[] propertiesArgs={connectionProperties, m_sessionConfig};
        return (Session) createObject(className, constructorArgsType, propertiesArgs);
    }

    
    /**
     * This method is responsible for creating new instance of and returning it
     * @param className Full class name (including package)
     * @param constructorArgsType Class arguments array
     * @param arguments object array as constructor arguments 
     * @return Object new instance with created session
     * @throws SessionException in case of constructor invoke failure
     */
    public Object createObject(String className, Class<?>[] constructorArgsType, Object[] arguments) throws SessionException
    {
        Object rcObject=null;
        try
        {
            // Load the requested class
            Class<?> loadedClass = Class.forName(className);
            Constructor<?> constructor = loadedClass.getDeclaredConstructor(constructorArgsType);
            rcObject = createObject(constructor, arguments);
        }
        catch (ClassNotFoundException ex)
        {
                throw new SessionException("Class not found exception trying to load class:" + className, 1, ex);
        }
        catch (NoSuchMethodException ex)
        {
                throw new SessionException("Constructor method was not found when creating constructor for class:" + className, 1, ex);
        }
        return rcObject;
    }

    /**
     * This method is responsible for creating new instance and returning it
     * @param constructor - Constructor object
     * @param arguments - object array
     * @return Object new instance with created session
     * @throws SessionException
     */
    public Object createObject(Constructor<?> constructor, Object[] arguments) throws SessionException
    {
        Object rcObject=null;
        try
        {
            rcObject = constructor.newInstance(arguments);
        }
        catch (InstantiationException ex)
        {
            throw new SessionException("Unable to instantiate new object", 6, ex);
        }
        catch (IllegalAccessException ex)
        {
            throw new SessionException("Unable to instantiate new object due to IllegalAccessException", 6, ex);
        }
        catch (IllegalArgumentException ex)
        {
            throw new SessionException("Unable to instantiate new object due to IllegalArgumentException", 6, ex);
        }
        catch (InvocationTargetException ex)
        {
            throw new SessionException("Unable to instantiate new object due to InvocationTargetException", 6, ex);
        }
        return rcObject;
    }

    /**
     * Creates, connects and logs in an SSH session to a Windows host
     *
     * @param serverId
     * @param hostName
     * @param userName
     * @param password
     * @return connected SSHSessionWindows
     * @throws SessionException
     */
    public SSHSessionWindows getSSHSessionWindows(Integer serverId, String hostName,
      String userName, String password) throws SessionException {
        ConnectionProperties connectionProperties = new ConnectionProperties(serverId, hostName, "windows", userName, password);

        SSHSessionWindows sshSessionWindows = new SSHSessionWindows(connectionProperties, m_sessionConfig);
        boolean loggedIn = false;
        try {
            sshSessionWindows.connectAndLogin();
            loggedIn = true;
        } finally {
            if (!loggedIn) sshSessionWindows.close();
        }

        return sshSessionWindows;
    }  
    
    /**
     * This method is alternative to the getSSHSessionWindows(Integer serverId, String hostName, String userName, String password)
     * without a serverId parameter.
     *
     * @param hostName
     * @param userName
     * @param password
     * @return connected SSHSessionWindows
     * @throws SessionException
     */
    public SSHSessionWindows getSSHSessionWindows(String hostName, String userName, String password) throws SessionException {
      return getSSHSessionWindows(null, hostName, userName, password);
  }
}
