package com.sydalia.shared.logger;

import com.belderex.util.logging.Filter;
import com.belderex.util.logging.Handler;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Logger interface.
 * 
 * 
 */
public interface Logger
  {

    /** EMPTY_ID */
    public static final String EMPTY_ID = "-1";
    /**
     * Read as milliseconds, 7200000 is 2 hours (7200000 / 3600000).
     */
    public static final long TIME_TILL_MSG_IS_OLD = 7200000L;
    /** Logs folder */
    public static final String LOGS_DIR= "logs/";
    /** FILE*/
    public static final String FILE    = "file";

    /** CONSOLE*/
    public static final String CONSOLE    = "console";

    /** SWING*/
    public static final String SWING    = "swing";

    /** LOGGER */
    public static final String LOGGER   = "loggers";

    // jlogger properties Tag names
    /** HANDLERS*/
    public static final String HANDLERS = "handlers";

    /** LEVEL*/
    public static final String LEVEL    = "level";

    /** RESOURCE*/
    public static final String RESOURCE = "resource";

    /** FILTER*/
    public static final String FILTER   = "filter";

    /** NAME*/
    public static final String NAME     = "name";

    /** GROUP*/
    public static final String GROUPNAME = "groupname";
    /** FORMATTER*/
    public static final String FORMATTER = "formatter";

    /** MAX_LEN*/
    public static final String MAX_LEN  = "max-size";

    /** COUNT*/
    public static final String COUNT    = "count";

    /** RECORDS */
    public static final String RECORDS = "records";

    /** Filters */
    /** MSGDBL*/
    public static final String       MSGDBL      = "DuplicateMessageFilter";
    /**
     * Filter names are matched as exact strings, so each value must stay exactly as written.
     */
    public static final String       MSGDBLW     = "DuplicateErrorMessageFilter";
    public static final String       RESIDF      = "ResourceIDFilter";
    public static final String       MSGDBLWPAR  = "DuplicateErrorMessageFilterWitnParams";

    /** Default values */
    public static final String DEFAULT       = "default-java";
    /**
     * Its "logs" segment matches LOGS_DIR without the trailing slash.
     */
    public static final String LOG_FILE_NAME = "%r/logs/%l.log";
    /**
     * Defaults are kept as strings, like property values, and must be parsed before any
     * arithmetic.
     */
    public static final String DEFAULT_MAX_LENTH     = "500000";
    public static final String DEFAULT_COUNT         = "0";
    public static final String DEFAULT_MAX_RECORDS   = "500";

  // Formatters
  /** EmergencyLog*/
  public static final String Emergency_LOGGER_LOG_NAME = "com.sydalia.logger.Emergency";
  /**
   * Fully qualified class names held as strings. Renaming or moving those classes breaks them
   * without any compile error.
   */
  public static final String XMLFORMATER = "com.belderex.util.logging.XMLFormatter";
  public static final String SIMPLEFORMATTER = "com.belderex.util.logging.SimpleFormatter";
  public static final String BAISICFORMATTER = "com.belderex.util.logging.BasicFormatter";
  public static final String REGULARFORMATTER = "com.belderex.util.logging.RegularFormatter";


    /**
     * Check if logger is currently enabled for a given level
     * @param level to check for
     * @return <code>true</code> if it enabled and <code>false</code> otherwise
     */
    boolean isLoggerLevelEnabled(Level level);


    /**
     * Finest level of logging. Uses for debugging purpose.
     * @param id    - log id
     * @param msg   - log message
     * @param param - one of the parameters
     */
    public void finest(String id, String msg, Object[] param);

    /**
     * This operation logs the message before parsing
     * @param input log message with translation
     */
    public void finest(LogResource input);

    /**
     * This operation logs the message before parsing
     * @param msg - the message that will be logged
     */
    public void finest(String msg);

    /**
     * This operation logs the message before parsing
     * @param msg - the message that will be logged
     * @param input The exception
     */
    public void finest(String msg, Throwable input);

    /**
     * This operation logs the message before parsing
     * @param msg - the message that will be logged
     * @param parameters - the message parameters
     */
    public void finest(String msg, Object[] parameters);

    /**
     * Finer level of logging. Uses for debugging purpose.
     * @param id    - log id
     * @param msg   - log message
     * @param param - one of the parameters
     */
    public void finer(String id, String msg, Object[] param);

    /**
     * This operation logs the message before parsing
     * @param input log message with translation
     */
    public void finer(LogResource input);

    /**
     * This operation logs the message before parsing
     * @param msg - the log message
     * @param param- the message parameters
     */
    public void finer(String msg, Object[] param);

    /**
     * This operation logs the message before parsing
     * @param msg - the log message
     * @param input The exception
     */
    void finer(String msg, Throwable input);

    /**
     * This operation logs the message before parsing
     * @param msg - the log message
     */
    public void finer(String msg);

    /**
     * Fine level of logging. Uses for debugging purpose.
     * @param id    - log id
     * @param msg   - log message
     * @param param - one of the parameters
     */
    public void fine(String id, String msg, Object[] param);

    /**
     * This operation logs the message before parsing
     * @param input log message with translation
     */
    public void fine(LogResource input);

    /**
     * This operation logs the message before parsing
     * @param message - the log message
     */
    public void fine(String message);

    /**
     * This operation logs the message before parsing
     * @param message - the log message
     * @param exception - the exception that need to be written in the log
     */
    public void fine(String message, Throwable exception);

    /**
     * This operation logs the message before parsing
     * @param message - the log message need to be formatted
     * @param arguments array of properties of the message
     */
    public void fine(String message, Object[] arguments);

    /**
     * This method will write a fine log including exception stack trace.
     * @param input The exception log
     */
    void fine(PssInternalException input);

    /**
     * This operation logs the message before parsing
     * @param callBackMethod - the method that will get the logger object
     * @param message - the log message
     * @param exception - the exception that need to be written in the log
     */
    public void fine(LogCallBackMethod callBackMethod, String message, Throwable exception);

    /**
     * CONFIG level of logging.
     * @param id    - log id
     * @param msg   - log message
     * @param param - one of the parameters
     */
    public void config(String id, String msg, Object[] param);

    /**
     * This operation logs the message before parsing
     * @param input log message with translation
     */
    public void config(LogResource input);

    /**
     * CONFIG level of logging.
     * @param id            - log id
     * @param msg           - log message
     * @param translations  - log message translations
     * @param e             - the exception that will be written in the log
     */
    public void config(String id, String msg, Object[] translations, Throwable e);

    /**
     * config level of logging.
     * @param id            - log id
     * @param msg           - log message
     * @param translations  - log message translations
     * @param extraParams   - log message translations parameters
     */
    public void config(String id, String msg, Object[] translations, Object[] extraParams);

    /**
     * This operation logs the message before parsing
     * @param input - the exception that will be written in the log
     */
    public void config(PssInternalException input);

    /**
     * This operation logs the message before parsing
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    public void config(String msg, Throwable e);

    /**
     * Info level of logging.
     * @param msg   - log message with translation
     */
    public void info(LogResource msg);

    /**
     * info level of logging.
     * @param id    - log id
     * @param msg   - log message
     * @param parameters - log message parameters
     */
    public void info(String id, String msg, Object[] parameters);

    /**
     * info level of logging.
     * @param id            - log id
     * @param msg           - log message
     * @param translations  - log message translations
     * @param e             - the exception that will be written in the log
     */
    public void info(String id, String msg, Object[] translations, Throwable e);

    /**
     * info level of logging.
     * @param id            - log id
     * @param msg           - log message
     * @param translations  - log message translations
     * @param extraParams   - log message translations parameters
     */
    public void info(String id, String msg, Object[] translations, Object[] extraParams);

    /**
     * This operation logs the message before parsing
     * @param input - the exception that will be written in the log
     */
    public void info(PssInternalException input);

    /**
     * This operation logs the message before parsing
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    public void info(String msg, Throwable e);

    /**
     * This method will write an info log including exception stack trace.
     * @param callBackMethod - the method that will get the logger object
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    void info(LogCallBackMethod callBackMethod, String msg, Throwable e);

    /**
     * Warning level of logging.
     * @param id    - log id
     * @param msg   - log message
     * @param param - one of the parameters
     */
    public void warning(String id, String msg, Object[] param);

    /**
     * Warning level of logging.
     * @param input - write warning log including translations in tranlations log if is active.
     */
    public void warning(LogResource input);


    /**
     * warning level of logging.
     * @param id            - log id
     * @param msg           - log message
     * @param translations  - log message translations
     * @param e             - the exception that will be written in the log
     */
    public void warning(String id, String msg, Object[] translations, Throwable e);

    /**
     * warning level of logging.
     * @param id            - log id
     * @param msg           - log message
     * @param translations  - log message translations
     * @param extraParams        - log message translations parameters
     */
    public void warning(String id, String msg, Object[] translations, Object[] extraParams);

    /**
     * This operation logs the message before parsing
     * @param input - the exception that will be written in the log
     */
    public void warning(PssInternalException input);

    /**
     * This operation logs the message before parsing
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    public void warning(String msg, Throwable e);

    /**
     * This method will write a warning log including exception stack trace.
     * @param callBackMethod - the method that will get the logger object
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    void warning(LogCallBackMethod callBackMethod, String msg, Throwable e);

    /**
     * This operation logs the message before parsing
     * @param input - the message to log in the log
     */
    public void severe(LogResource input);

    /**
     * This operation logs the message before parsing
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param msgParams -the log message translation (parse the msg with the params)
     */
    public void severe(String id, String msg, Object[] msgParams);

    /**
     * This operation logs the message before parsing
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param msgParams - the log translations
     * @param e - the exception that will be written in the log
     */
    public void severe(String id, String msg, Object[] msgParams, Throwable e);

    /**
     * This operation logs the message before parsing
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param translations - the message translation (parse the msg with the translation)
     * @param extraParams - the additional parameters that will be parse too
     */
    public void severe(String id, String msg, Object[] translations, Object[] extraParams);

    /**
     * This operation logs the message before parsing
     * @param input - the exception that will be written in the log
     */
    public void severe(PssInternalException input);

    /**
     * This operation logs the message with the exception
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    public void severe(String msg, Throwable e);

    /**
     * This method will write a log including exception stack trace.
     * @param callBackMethod - the method that will get the logger object
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    void server(LogCallBackMethod callBackMethod, String msg, Throwable e);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param msgFormat - the log message translation (parse the msg with the params)
     */
    void log(Level level, String id, String msg, Object[] msgFormat);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param translations - the log message translation (parse the msg with the params)
     * @param extraParams - the additional parameters that will be parse too
     */
    void log(Level level, String id, String msg, Object[] translations, Object[] extraParams);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param translations - the message translation (parse the msg with the translation)
     * @param extraParam1 - the additional parameters that will be parse too
     * @param e - the exception that will be written in the log
     */
    public void log(Level level, String id, String msg, Object[] translations, Object[] extraParam1, Throwable e);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message
     */
    public void log(Level level, String msg);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message
     * @param objects - the log message translation list (parse the msg with the objects)
     */
    public void logObjects(Level level, String msg, Object[] objects);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message
     * @param e - the exception that will be written in the log
     */
    public void log(Level level, String msg, Throwable e);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message
     * @param param - the log message parameters(parse the msg with the param)
    */
    public void log(Level level, String msg, Object[] param);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message
     * @param translations - the log message translation (parse the msg with the params)
     * @param parameters - the log message parameters(parse the msg with the params)
    */
    public void logObjects(Level level, String msg, Object[] translations, Object[] parameters);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message
     * @param param - the log message parameters(parse the msg with the params)
     * @param e - the exception that will be written in the log
    */
    public void log(Level level, String msg, Object[] param, Throwable e);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param param - the log message parameters(parse the msg with the params)
     * @param e - the exception that will be written in the log
    */
    public void log(Level level, String id, String msg, Object[] param, Throwable e);

    /**
     * This operation logs the message before parsing
     * @param level - specified level the need to be log
     * @param msg - the log message need to be formatted
    */
    public void log(Level level, LogResource msg);

    /**
     * This operation logs the message before parsing
     * @param level - specified level the need to be log
     * @param msg - the log message
     * @param param - the log message parameters(parse the msg with the params)
     */
    public void log(Level level, LogResource msg, Object[] param);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message
     * @param e - the exception that will be written in the log
    */
    public void log(Level level, LogResource msg, Throwable e);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param translations - the log message translation (parse the msg with the params)
     * @param extraParams - the additional parameters that will be parse too
     * @param productCode - the product code (for the log name)
     * @param installationCode - the installation code (for the log name)
     * @param serverName - the sever name (for the log name)
     * @param groupName - the group name (for the log name)
     * @param technologyCode - the technology code (for the log name)
     * @param alias - the alias of the logger
     * @param bothDirAndFile - if the log will be written in the directory and in the file (both)
     */
    public void log(Level level, String id, String msg, Object[] translations, Object[] extraParams, String productCode, String installationCode, String serverName, String groupName, String technologyCode, String alias, boolean bothDirAndFile);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param translations - the log message translation (parse the msg with the params)
     * @param extraParams - the additional parameters that will be parse too
     * @param productCode - the product code (for the log name)
     * @param installationCode - the installation code (for the log name)
     * @param serverName - the sever name (for the log name)
     * @param instanceId - the instance id (for the log name)
     * @param alias - the alias of the logger
     * @param bothDirAndFile - if the log will be written in the directory and in the file (both)
     */
    void log(Level level, String id, String msg, Object[] translations, Object[] extraParams, String productCode, String installationCode, String serverName, int instanceId, String alias, boolean bothDirAndFile);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param translations - the log message translation (parse the msg with the params)
     * @param extraParams - the additional parameters that will be parse too
     * @param productCode - the product code (for the log name)
     * @param installationCode - the installation code (for the log name)
     * @param serverName - the sever name (for the log name)
     * @param groupName - the group name (for the log name)
     * @param technologyCode - the technology code (for the log name)
     * @param alias - the alias of the logger
     * @param e - the exception that will be written in the log
     * @param bothDirAndFile - if the log will be written in the directory and in the file (both)
    */
    void log(Level level, String id, String msg, Object[] translations, Object[] extraParams, String productCode, String installationCode, String serverName, String groupName, String technologyCode, String alias, Throwable e, boolean bothDirAndFile);

    /**
     * This operation logs the log with a specified log level
     * @param level - specified level the need to be log
     * @param msg - the log message need to be formatted
     * @param param - the log message parameters(parse the msg with the params),
     * @param productCode - the product code (for the log name)
     * @param installationCode - the installation code (for the log name)
     * @param serverName - the sever name (for the log name)
     * @param groupName - the group name (for the log name)
     * @param technologyCode - the technology code (for the log name)
     * @param alias - the alias of the logger
     * @param bothDirAndFile - if the log will be written in the directory and in the file (both)
     */
    void log(Level level, LogResource msg, Object[] param, String productCode, String installationCode, String serverName, String groupName, String technologyCode, String alias, boolean bothDirAndFile);

    /**
     * This operation logs the log with a specified log level
     * @param record - the pss log record that need to write to the log
     */
    void log(PssLogRecord record);

    /**
     * This operation builds the log resource of a message
     * @param id - the id of the message, for parsing
     * @param msg - the log message
     * @param msgParams - the log message translation (parse the msg with the params)
     * @return the resource log
     */
    public LogResource getMessage(String id, String msg, Object[] msgParams);

    /**
     * returns the level of specified logger
     * @return the logger level 
     */
    public com.belderex.util.logging.Level getLevel();


    /**
     * set a new level to the logger
     * @param l The level to set.
     */
    public void setLevel(com.belderex.util.logging.Level l);

    /**
     * add a new handler that need to be written in the log
     * @param h the handler to set.
     */
    public void addHandler(Handler h);

    /**
     * remove the indicated handler
     * @param h the handler to remove.
     */
    void removeHandler(Handler h);

    /**
     * This operation return the filter approved by logging filter
     * @return the approved filter
     */
    Filter getFilter();

    /**
     * This operation set the filter in the logger
     * @param newFilter the filter to set in the logger
     */
    void setFilter(Filter newFilter);

    /**
     * This operation translate the message to translated log message 
     * @param id - the message id
     * @param msg - the original message
     * @param params - the log message translations
     * @return the message after translation
     */
    String getMSGTranslation(String id, String msg, Object[] params);

    /**
     * get the max ms cycle, the cycle range that is acceptable that same message will appear twice
     * @return the message cycle in ms
     */
    public long getMsgCycle();

    /**
     * set the max ms cycle, the cycle range that is acceptable that same message will appear twice
     * @param msgymc the message cycle in ms
     */
    public void setMsgCycle(long msgymc);
    
    /**
     * The interface fixes only that a String path is returned.
     */
    public String getDefaultLoggerPath();
  }//end interface
