package com.sydalia.shared.logger;

import com.belderex.util.logging.Handler;
import com.belderex.util.logging.LogManager;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.SiteConfigParms;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Factory for loggers, named by logger name, server, technology code and instance name.
 * 
 * 
 */
public class LogService 
  {
  
    /** The name of the logging properties file field*/
    static final String LOGGER_PROPERTIES = "logging.properties";

    /**
     * Separates the parts of a full logger name. For example, "core" with server "srv1",
     * technology "java" and instance "g1" gives "core.srv1.java.g1".
     */
    static final char LOGER_NAME_DELIMITER = '.';

    /** mode used for regular common components */
    public final static int REGULAR_MODE = 0;
    
    /** mode used for core logger junit tests */
    public final static int JUNIT_MODE = 1;
    
    /**
     * Like JUNIT_MODE, this makes the loaders return a DummyLogger instead of creating a
     * registered logger.
     */
    public final static int NO_LOGGER_MODE = 3;   
    
    /** current mode of logger */
    public static int loggerMode = REGULAR_MODE;
    
    //Init system property
    static
      {
        // Runs once when the class loads, before any logger is built. A value already set, for
        // example with -D, is kept.
        if (System.getProperty(LOGGER_PROPERTIES) == null)
          System.setProperty(LOGGER_PROPERTIES, "./java/3rd_party/jlogger.jar/com/belderex/util/logging/logging.properties");
      }

    /**
     * used to identify logger by key
     * @param loggerName logger name
     * @return logger - new logger that will register in loggermanager
     */
    public static Logger loadLogger(String loggerName)
    {
      // With no server, instance or technology, the name becomes loggerName plus "." and the local
      // server name.
      return loadLogger(loggerName, null, null, null, null, null, false, null);
    }

    /**
     * used to identify logger according to server parameters - normally used for client and server
     * @param loggerName logger name
     * @param serverName server
     * @param productCode product code
     * @param installationCode installation code
     * @param instanceName instance name
     * @param technologyCode technology code
     * @param useSubFoldersPerInstance flag for logger path
     * @param loggerAlias alias
     * @return logger - new logger that will register in loggermanager
     */
    public static Logger loadLogger(String loggerName, String serverName, String productCode, String installationCode, String instanceName, String technologyCode, boolean useSubFoldersPerInstance, String loggerAlias)
      {
        // Product code, installation code and the sub-folder flag do not change the name. Calls
        // that differ only in them get the same logger back.
        String newLoggerName = getLoggerName(loggerName, serverName, productCode, installationCode, instanceName, technologyCode, useSubFoldersPerInstance);
        
        //check if logger already exist
        if (isLoggerExist(newLoggerName))
          return (Logger) PssLogger.getLogger(newLoggerName);
        else if(loggerMode == JUNIT_MODE || loggerMode == NO_LOGGER_MODE)
          return (Logger)new DummyLogger(newLoggerName);
        else
        {
          LoggerUpdate loggerUpdate = new LoggerUpdate();
          // Differs from loadLoggerLocal only in the false passed here instead of true.
          return loggerUpdate.getUpdatedLogger(newLoggerName, serverName, productCode, installationCode, instanceName, technologyCode, useSubFoldersPerInstance, loggerAlias, false, null);
        }    
      }

    /**
     * used to identify logger according to server parameters - normally used for client and server with {@link InstanceNameTranslator} parameter
     * @param loggerName logger name
     * @param serverName server
     * @param productCode product code
     * @param installationCode installation code
     * @param instanceName instance name
     * @param technologyCode technology code
     * @param useSubFoldersPerInstance flag for logger path
     * @param loggerAlias An Alias
     * @param instanceNameTranslator logger directory translator
     * @return logger - new logger that will register in loggermanager
     */
    public static Logger loadLogger(String loggerName, String serverName, String productCode, String installationCode,
        String instanceName, String technologyCode, boolean useSubFoldersPerInstance, String loggerAlias, InstanceNameTranslator instanceNameTranslator)
    {
      String newLoggerName = getLoggerName(loggerName, serverName, productCode, installationCode, instanceName, technologyCode, useSubFoldersPerInstance);
      
      //check if logger already exist
      if (isLoggerExist(newLoggerName))
        return (Logger) PssLogger.getLogger(newLoggerName);
      else if(loggerMode == JUNIT_MODE || loggerMode == NO_LOGGER_MODE)
        return (Logger) new DummyLogger(newLoggerName);
      else
      {
        // Same lookup as the overload above, with the translator handed on when a new logger is
        // built.
        return new LoggerUpdate().getUpdatedLogger(newLoggerName, serverName, productCode, installationCode, instanceName, technologyCode, useSubFoldersPerInstance, loggerAlias, false, instanceNameTranslator);
      }    
    }
    
    /**
     * used to identify logger according to server parameters - normally used for client and server
     * @param loggerName logger name
     * @param serverName server
     * @param productCode product code
     * @param installationCode installation code
     * @param instanceName instance name
     * @param technologyCode technology code
     * @param useSubFoldersPerInstance flag for logger path
     * @return logger - new logger that will register in loggermanager
     */
    public static Logger loadLogger(String loggerName, String serverName, String productCode, String installationCode, String instanceName, String technologyCode,  boolean useSubFoldersPerInstance)
      {
        return loadLogger(loggerName, serverName, productCode, installationCode, instanceName, technologyCode, useSubFoldersPerInstance, null);
      }

    /**
     * used to identify logger according to product, installation and technology, without server and instance
     * @param loggerName logger name
     * @param productCode product code
     * @param installationCode installation code
     * @param technologyCode technology code
     * @return logger - new logger that will register in loggermanager
     */
    public static Logger loadLoggerUniqueComponent(String loggerName, String productCode, String installationCode, String technologyCode)
      {
        // The instance name is null, so technologyCode plays no part in the name, which is always
        // loggerName plus "." and the server.
        return loadLogger(loggerName, null, productCode, installationCode, null, technologyCode, false);
      }

    /**
     * used to identify logger for local machine
     * @param loggerName logger name
     * @return logger logger - new logger that will register in loggermanager
     */
    public static Logger loadLoggerLocal(String loggerName)
      {
        return loadLoggerLocal(loggerName, null, null,null, null,null, false, null);
      }

    /**
     * Logger method that used for local machine, uses communication parameters as arguments to get logger
     * @param loggerName logger name
     * @param serverName server
     * @param productCode product code
     * @param installationCode installation code
     * @param instanceGroup instance name
     * @param technologyCode technology code
     * @param useSubFoldersPerInstance flag for logger path
     * @param loggerAlias logger name alias
     * @return Logger to uses
     */
    public static Logger loadLoggerLocal(String loggerName, String serverName, String productCode, String installationCode, String instanceGroup, String technologyCode, boolean useSubFoldersPerInstance, String loggerAlias)
      {
        //Set global property logger by groupName
        loggerName = getLoggerName(loggerName, serverName, productCode, installationCode, instanceGroup, technologyCode, useSubFoldersPerInstance);
      
        //check if logger already exist
        if (isLoggerExist(loggerName))
          return (Logger) PssLogger.getLogger(loggerName);
        else if(loggerMode == JUNIT_MODE || loggerMode == NO_LOGGER_MODE)
          return (Logger) new DummyLogger(loggerName);
        else
        {
          //for non-existing logger - load it from file
          LoggerUpdate loggerUpdate = new LoggerUpdate();
          return loggerUpdate.getUpdatedLogger(loggerName, serverName, productCode, installationCode, instanceGroup, technologyCode, useSubFoldersPerInstance, loggerAlias, true, null);
        }
      }
    
    /**
     * build the full logger name
     * @param loggerName logger name
     * @param serverName server
     * @param productCode product code
     * @param installationCode installation code
     * @param instanceGroup instance name
     * @param technologyCode technology code
     * @param useSubFoldersPerInstance flag for logger path
     * @return New logger name built from the logger name, server, technology code and instance name
     */
    private static String getLoggerName(String loggerName, String serverName, String productCode, String installationCode, String instanceGroup, String technologyCode, boolean useSubFoldersPerInstance)
      {

        //No PSS site config parms - maybe local
        if (serverName==null)  
          {
            // On CommunicationException serverName stays null, and the built name then ends in
            // ".null".
            try{ serverName = (new SiteConfigParms()).getLocalName();}catch (CommunicationException e){} // do nothing only for supply default value
          }
        
        //can contrib by instanceGroup and technologyCode or only by name
        if (instanceGroup != null && technologyCode != null)
          loggerName += LOGER_NAME_DELIMITER + serverName + LOGER_NAME_DELIMITER + technologyCode + LOGER_NAME_DELIMITER + instanceGroup;
        else
          loggerName += LOGER_NAME_DELIMITER + serverName;

        return loggerName;
      }

    /**
     * check if logger name exist in registry
     * @param name of logger
     * @return <code>true</code> if exist, <code>false</code> otherwise
     */
    private static boolean isLoggerExist(String name)
      {


        // This is a linear, exact, case-sensitive scan of every registered name on each call.
        Enumeration<?> e = LogManager.getLogManager().getLoggerNames();

        while(e.hasMoreElements())
          {
            String strTmp = (String)e.nextElement();

            if (name.equals(strTmp))
              return true;
          }

        return false;
      }


    /**
     * Initialization method that reads the logging configuration from a file
     * @param fileFullName the path name for loading
     * @throws FileNotFoundException in case of wrong path
     */
    public static void initLogConfiguration(String fileFullName)throws FileNotFoundException
      {
        // A wrong path throws here, before the log manager is touched.
        FileInputStream fileInputStream = new FileInputStream(fileFullName);

        try
          {
            //override properties from file
            LogManager.getLogManager().readConfiguration(fileInputStream);
          }
        finally
          {
            try { fileInputStream.close(); } catch (IOException e) {} // nothing more to do on close failure
          }

      }

    /**
     * update the registered loggers.
     * @throws Exception Unable to update loggers
     */
    public static void updateRegistryLoggers() throws Exception
      {
        LoggerUpdate loggerUpdate = new LoggerUpdate();
        loggerUpdate.updateLoggers(true);
      }


    /**
    * get list of directories according to logger handlers
    * @param logger the logger
    * @return collection of directories
    * @throws Exception general error cannot continue
    */
    static Collection<String> getLoggerDirectories(Logger logger) throws Exception
      {            
      Collection<String> dirList = new ArrayList<String>();
      
      // The logger must also be a com.belderex.util.logging.Logger, or this cast throws
      // ClassCastException.
      Handler[] handlers = ((com.belderex.util.logging.Logger)logger).getHandlers();
      
      // Only FileHandlerExt handlers count. With none the list is empty, and two handlers on one
      // file give that name twice.
      for (int i=0; i<handlers.length; i++)
        if (handlers[i] instanceof FileHandlerExt)
          dirList.add(((FileHandlerExt)handlers[i]).getFileName());
      
      return dirList;
      }
        
  }//end class
