/*
 * Builds the product logger on top of the core logger. Setup goes through update, which reads a
 * settings branch and applies level, filter, resource file and handlers in that order. Paths are
 * expanded by translatePath from the product data, alias and sub-folder flag, so those setters
 * must run before update for their values to reach the paths. Each public level method funnels
 * into a private write, which checks the level, wraps the text in a LogResourceTranslator via
 * getMessage and in a TimeCycleLogRecord, then calls log(PssLogRecord); that method stamps name,
 * thread, product data, common time and caller before the core logger dispatches the record. The
 * writeTo path sends a record to another logger looked up through LogService.
 */
package com.sydalia.shared.logger;

import com.belderex.util.logging.Filter;
import com.belderex.util.logging.Formatter;
import com.belderex.util.logging.Handler;
import com.belderex.util.logging.LogManager;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.logger.DuplicateErrorMessageFilter;
import com.sydalia.shared.util.logger.DuplicateErrorMessageFilterWitnParams;
import com.sydalia.shared.util.logger.DuplicateMessageFilter;
import com.sydalia.shared.util.time.I3Time;

import java.util.Iterator;

import org.jdom.Element;

/**
 * The product logger: a registered core logger that builds its handlers, level and filter from
 * its branch of the logger settings (logger.xml or the registry), translates message ids through
 * its resource file and writes TimeCycleLogRecords.
 *
 * A branch looks like:
 * <pre>
 * &lt;default-java&gt;
 *   &lt;level&gt;CONFIG&lt;/level&gt;
 *   &lt;filter&gt;DuplicateErrorMessageFilter&lt;/filter&gt;
 *   &lt;resource&gt;%r/infra/logger/messages.properties&lt;/resource&gt;
 *   &lt;handlers&gt;
 *     &lt;file&gt;&lt;name&gt;%r/logs/%l.log&lt;/name&gt;&lt;level&gt;ALL&lt;/level&gt;&lt;formatter&gt;com.sydalia.shared.logger.TraceFormatter&lt;/formatter&gt;
 *       &lt;max-size&gt;500000&lt;/max-size&gt;&lt;count&gt;0&lt;/count&gt;&lt;/file&gt;
 *     &lt;console&gt;&lt;level&gt;SEVERE&lt;/level&gt;&lt;/console&gt;
 *   &lt;/handlers&gt;
 * &lt;/default-java&gt;
 * </pre>
 */
public class PssLogger extends com.belderex.util.logging.Logger implements Logger
{
    /**
     * Class-name prefixes that setSource treats as logging frames. The first stack frame whose
     * class starts with none of them is reported as the record's source, so a new wrapper package
     * must be listed here or it will be named as the caller.
     */
    private static final String[] LOGGER_PACKAGES = { "com.belderex.util.logging.", "com.sydalia.shared.logger.", "com.sydalia.api.sharedutil.utilities." };

    /**
     * Setters may run on threads other than the logging ones, hence volatile. A null holder means
     * paths and records carry no product values.
     */
    private volatile ProductDataHolder m_productData = null;
    private volatile boolean m_useSubFoldersPerInstance = false;
    private volatile String m_loggerAlias = null;
    private volatile boolean m_loadedFromLocal = false;
    private volatile InstanceNameTranslator m_instanceTranslator = null;
    private volatile String m_resourceFile = null;
    /**
     * Passed to each new TimeCycleLogRecord. Changing it affects only records made afterwards.
     */
    private volatile long m_msgCycle = TIME_TILL_MSG_IS_OLD;

    protected PssLogger(String name)
    {
        // Protected, so registered instances come from getLogger. Subclasses such as DummyLogger
        // call this directly and are never registered by it.
        super(name);
    }

    /**
     * The logger registered under the name; a new PssLogger is made and registered when there is
     * none. A name registered before as a plain core logger keeps that logger.
     */
    public static synchronized com.belderex.util.logging.Logger getLogger(String name)
    {
        // The method is static synchronized, so two threads asking for the same new name cannot
        // both create and register a logger.
        LogManager manager = LogManager.getLogManager();
        com.belderex.util.logging.Logger logger = manager.getLogger(name);
        if (logger == null)
        {
            logger = new PssLogger(name);
            // The level the manager holds for this name is copied before registering. The return
            // type is the core Logger because an existing entry may be a plain core logger, so
            // callers that cast to PssLogger must check first.
            logger.setLevel(manager.getLevel(name));
            manager.addLogger(logger);
        }
        return logger;
    }

    // ------------------------------------------------------------------------------------------
    // settings
    // ------------------------------------------------------------------------------------------

    public void setProductDataHolder(String serverName, String localServerName, String productCode, String installationCode, String instanceName, String technologyCode)
    {
        // A new holder replaces the old one whole, so a reader never sees a mix of old and new
        // values. Handlers already built keep the paths they were given; the new values reach
        // paths only at the next update.
        m_productData = new ProductDataHolder(serverName, localServerName, productCode, installationCode, instanceName, technologyCode);
    }

    public ProductDataHolder getProductDataHolder()
    {
        return m_productData;
    }

    /**
     * Read only by translatePath, so it takes effect at the next update.
     */
    public void setUseSubFoldersPerInstance(boolean useSubFoldersPerInstance)
    {
        m_useSubFoldersPerInstance = useSubFoldersPerInstance;
    }

    /**
     * Read only by translatePath, passed through to LoggerOperations, and applied at the next
     * update.
     */
    public void setLoggerAlias(String loggerAlias)
    {
        m_loggerAlias = loggerAlias;
    }

    public void setLoadedFromLocal(boolean loadedFromLocal)
    {
        // Only stored and returned here; nothing in this class acts on it.
        m_loadedFromLocal = loadedFromLocal;
    }

    public boolean isLoadedFromLocal()
    {
        return m_loadedFromLocal;
    }

    public void setInstanceTranslater(InstanceNameTranslator translator)
    {
        // Used only by the log overload that takes an instance id. When it is null, the instance
        // number itself becomes the name.
        m_instanceTranslator = translator;
    }

    /**
     * Closes and removes every handler of this logger.
     */
    public void removeAllHandlers()
    {
        Handler[] handlers = getHandlers();
        for (int i = 0; i < handlers.length; i++)
        {
            // Each handler is taken off the logger before it is closed.
            removeHandler(handlers[i]);
            handlers[i].close();
        }
    }

    /**
     * Applies a settings branch: level, filter, resource file and handlers. A null branch leaves the
     * logger as it is. An unknown level leaves the level, an unknown filter name leaves no filter,
     * and a handler that cannot be built is skipped after a trace.
     */
    public synchronized void update(Element branch)
    {
        if (branch == null)
            return;

        // A missing level element gives null text, which keeps the current level. For example,
        // CONFIG sets value 700.
        com.belderex.util.logging.Level level = Level.parseString(branch.getChildTextTrim(LEVEL));
        if (level != null)
            setLevel(level);

        // Always replaced, so a branch without a filter element clears a filter set by an earlier
        // update.
        setFilter(createFilter(branch.getChildTextTrim(FILTER)));

        String resource = branch.getChildTextTrim(RESOURCE);
        // A missing or empty resource clears the file, and getMessage then uses the given text. A
        // path such as "%r/infra/logger/messages.properties" is expanded like handler names.
        m_resourceFile = (resource == null || resource.length() == 0) ? null : translatePath(resource);

        // The old handlers are closed before the new ones are built. A branch with no handlers
        // element therefore leaves the logger with none at all.
        removeAllHandlers();
        Element handlers = branch.getChild(HANDLERS);
        if (handlers == null)
            return;
        for (Iterator<?> i = handlers.getChildren().iterator(); i.hasNext(); )
        {
            Element handlerData = (Element)i.next();
            try
            {
                Handler handler = createHandler(handlerData);
                if (handler != null)
                    addHandler(handler);
            }
            catch (Exception e)
            {
                // One bad handler does not stop the rest. The report goes to standard error
                // because this logger may have no handlers at this point.
                System.err.println("Logger " + getName() + ": handler " + handlerData.getName() + " was not created");
                e.printStackTrace();
            }
        }
    }

    private Handler createHandler(Element handlerData) throws Exception
    {
        // May be null when the element is missing; it is handed to LoggerOperations as is.
        com.belderex.util.logging.Level level = Level.parseString(handlerData.getChildTextTrim(LEVEL));
        String formatterName = handlerData.getChildTextTrim(FORMATTER);
        Handler handler;
        Formatter formatter;
        if (handlerData.getName().equals(FILE))
        {
            String name = handlerData.getChildTextTrim(NAME);
            // A missing name falls back to LOG_FILE_NAME. Missing or empty max-size and count take
            // their defaults, while non-numeric text throws NumberFormatException, so update skips
            // this handler.
            handler = LoggerOperations.createFileHandler(translatePath((name == null) ? LOG_FILE_NAME : name), level,
                    Integer.parseInt(getText(handlerData, MAX_LEN, DEFAULT_MAX_LENTH)), Integer.parseInt(getText(handlerData, COUNT, DEFAULT_COUNT)));
            // A null formatter here means a class name was given and is loaded below. The defaults
            // are TraceFormatter for files and LoggerOperations.getFormatter(true) for the
            // console.
            formatter = (formatterName == null) ? new TraceFormatter() : null;
        }
        else if (handlerData.getName().equals(CONSOLE))
        {
            handler = LoggerOperations.createConsolHandler(level);
            formatter = (formatterName == null) ? LoggerOperations.getFormatter(true) : null;
        }
        else
        {
            // Only file and console handlers are built in this process.
            return null;
        }
        try
        {
            // The class needs a public no-argument constructor and must be a Formatter; a
            // ClassCastException is caught like any other failure.
            if (formatter == null)
                formatter = (Formatter)Class.forName(formatterName).getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            // The handler is already open (for a file handler, the file), so it is closed before
            // rethrowing to avoid leaving it open.
            handler.close();
            throw e;
        }
        handler.setFormatter(formatter);
        return handler;
    }

    private static String getText(Element element, String childName, String defaultValue)
    {
        String value = element.getChildTextTrim(childName);
        // getChildTextTrim gives null for a missing child; empty text is treated the same, so both
        // give the default.
        return (value == null || value.length() == 0) ? defaultValue : value;
    }

    /**
     * Filter names are matched exactly; anything else gives no filter.
     */
    private static Filter createFilter(String name)
    {
        // Because equals is called on the constant, a null name matches nothing and gives no
        // filter.
        if (MSGDBL.equals(name))
            return new DuplicateMessageFilter();
        if (MSGDBLW.equals(name))
            return new DuplicateErrorMessageFilter();
        if (RESIDF.equals(name))
            return new ResourceIDFilter();
        if (MSGDBLWPAR.equals(name))
            return new DuplicateErrorMessageFilterWitnParams();
        return null;
    }

    /**
     * Expands the placeholders of a path with this logger's name, alias and product data.
     */
    private String translatePath(String path)
    {
        // Read once so the null test and the values used come from the same holder. Without a
        // holder, only the logger name, path, sub-folder flag and alias are passed.
        ProductDataHolder pdh = m_productData;
        if (pdh == null)
            return LoggerOperations.loggerNameTranslate(getName(), path, null, null, null, null, null, null, m_useSubFoldersPerInstance, m_loggerAlias);
        return LoggerOperations.loggerNameTranslate(getName(), path, pdh.getServerName(), pdh.getProductCode(), pdh.getProductName(),
                pdh.getInstallationCode(), pdh.getInstanceName(), pdh.getTechnologyCode(), m_useSubFoldersPerInstance, m_loggerAlias);
    }

    // ------------------------------------------------------------------------------------------
    // the record path
    // ------------------------------------------------------------------------------------------

    @Override
    public boolean isLoggerLevelEnabled(Level level)
    {
        // Delegates to the core isLoggable check against this logger's level.
        return isLoggable(level);
    }

    /**
     * Fills in the logger name, thread, source, product data and common time, then hands the
     * record to the core logger (level, filter, handlers).
     */
    @Override
    public void log(PssLogRecord record)
    {
        // The level is checked again because records can arrive here directly, not only through
        // write.
        if (!isLoggable(record.getLevel()))
            return;
        // The logger name is always overwritten, but the thread name only when unset, so a record
        // built on another thread keeps its own.
        record.setLoggerName(getName());
        if (record.getThreadName() == null)
            record.setThreadName(Thread.currentThread().getName());
        if (record.getProductDataHolder() == null)
            record.setProductDataHolder(m_productData);
        // A common time of 0 counts as unset. The offset is I3Time's clock minus the system clock,
        // e.g. 1500 when I3Time runs 1500 ms ahead.
        if (record.getI3commonTime() == 0)
            record.addI3commonTimeOffset(I3Time.getTimeSafe() - System.currentTimeMillis());
        // The source must be found before super.log, while the caller's frame is still on this
        // stack.
        setSource(record);
        super.log(record);
    }

    private static void setSource(PssLogRecord record)
    {
        // Walks outward from the innermost frame, skipping this class and the core logging
        // classes. If every frame matches a prefix, the source stays unset.
        StackTraceElement[] stack = new Throwable().getStackTrace();
        for (int i = 0; i < stack.length; i++)
        {
            String className = stack[i].getClassName();
            boolean loggerFrame = false;
            for (int j = 0; j < LOGGER_PACKAGES.length && !loggerFrame; j++)
                loggerFrame = className.startsWith(LOGGER_PACKAGES[j]);
            if (!loggerFrame)
            {
                record.setSourceClassName(className);
                record.setSourceMethodName(stack[i].getMethodName());
                return;
            }
        }
    }

    private void write(Level level, LogResource resource, Object[] parameters, Throwable e)
    {
        // The level is checked before building the record, so a disabled level creates no objects.
        if (!isLoggable(level))
            return;
        // Parameters here are the extra ones carried by the record; the translations were already
        // applied inside the resource.
        TimeCycleLogRecord record = new TimeCycleLogRecord(level, resource, m_msgCycle);
        record.setParameters(parameters);
        record.setThrown(e);
        log(record);
    }

    private void write(Level level, String id, String msg, Object[] translations, Object[] parameters, Throwable e)
    {
        // The level is checked before getMessage, because building a LogResourceTranslator can
        // load and cache a dictionary file.
        if (isLoggable(level))
            write(level, getMessage(id, msg, translations), parameters, e);
    }

    /**
     * Uses the log data the exception carries, when set, else its message.
     */
    private void write(Level level, PssInternalException e)
    {
        // With log data, the exception's resource id and parameters are used as id and
        // translations. Otherwise its message is used as plain text. Both cases attach the
        // additional parameters and the exception itself.
        if (e.logDataExists())
            write(level, e.getLogResource(), null, e.getLogResourceParms(), e.getLogAdditionalParameters(), e);
        else
            write(level, EMPTY_ID, e.getMessage(), null, e.getLogAdditionalParameters(), e);
    }

    private void write(Level level, LogCallBackMethod callBackMethod, String msg, Throwable e)
    {
        // The callback runs only when the level is enabled, and only after the record was handed
        // to log. An exception thrown by callBack reaches the caller.
        if (!isLoggable(level))
            return;
        write(level, EMPTY_ID, msg, null, null, e);
        if (callBackMethod != null)
            callBackMethod.callBack(this);
    }

    /**
     * Writes to the logger of the given server, product and instance, whose files sit in the
     * instance's folder; with bothDirAndFile this logger gets the record too.
     */
    private void writeTo(Level level, LogResource resource, Object[] parameters, Throwable e, String productCode, String installationCode,
            String serverName, String groupName, String technologyCode, String alias, boolean bothDirAndFile)
    {
        if (!isLoggable(level))
            return;
        // The level is checked only on this logger; the target checks its own level inside write.
        Logger target = LogService.loadLogger(getName(), serverName, productCode, installationCode, groupName, technologyCode, true, alias);
        // Only a PssLogger target receives the record; a logger of another kind gets nothing.
        if (target instanceof PssLogger)
            ((PssLogger)target).write(level, resource, parameters, e);
        // When the lookup returns this very logger, the record is not written a second time.
        if (bothDirAndFile && target != this)
            write(level, resource, parameters, e);
    }

    // ------------------------------------------------------------------------------------------
    // Logger
    // ------------------------------------------------------------------------------------------

    @Override
    public void finest(String id, String msg, Object[] param) { write(Level.FINEST, id, msg, param, null, null); }
    @Override
    public void finest(LogResource input) { write(Level.FINEST, input, null, null); }
    @Override
    public void finest(String msg) { write(Level.FINEST, EMPTY_ID, msg, null, null, null); }
    @Override
    public void finest(String msg, Throwable input) { write(Level.FINEST, EMPTY_ID, msg, null, null, input); }
    /**
     * Here the array becomes extra record parameters, not translations, so %d and %s in msg are
     * left as they are.
     */
    @Override
    public void finest(String msg, Object[] parameters) { write(Level.FINEST, EMPTY_ID, msg, null, parameters, null); }

    @Override
    public void finer(String id, String msg, Object[] param) { write(Level.FINER, id, msg, param, null, null); }
    @Override
    public void finer(LogResource input) { write(Level.FINER, input, null, null); }
    @Override
    public void finer(String msg, Object[] param) { write(Level.FINER, EMPTY_ID, msg, null, param, null); }
    @Override
    public void finer(String msg, Throwable input) { write(Level.FINER, EMPTY_ID, msg, null, null, input); }
    @Override
    public void finer(String msg) { write(Level.FINER, EMPTY_ID, msg, null, null, null); }

    @Override
    public void fine(String id, String msg, Object[] param) { write(Level.FINE, id, msg, param, null, null); }
    @Override
    public void fine(LogResource input) { write(Level.FINE, input, null, null); }
    @Override
    public void fine(String message) { write(Level.FINE, EMPTY_ID, message, null, null, null); }
    @Override
    public void fine(String message, Throwable exception) { write(Level.FINE, EMPTY_ID, message, null, null, exception); }
    @Override
    public void fine(String message, Object[] arguments) { write(Level.FINE, EMPTY_ID, message, null, arguments, null); }
    @Override
    public void fine(PssInternalException input) { write(Level.FINE, input); }
    /**
     * The message goes through the callback write, which calls back only when FINE is enabled.
     */
    @Override
    public void fine(LogCallBackMethod callBackMethod, String message, Throwable exception) { write(Level.FINE, callBackMethod, message, exception); }

    @Override
    public void config(String id, String msg, Object[] param) { write(Level.CONFIG, id, msg, param, null, null); }
    @Override
    public void config(LogResource input) { write(Level.CONFIG, input, null, null); }
    @Override
    public void config(String id, String msg, Object[] translations, Throwable e) { write(Level.CONFIG, id, msg, translations, null, e); }
    @Override
    public void config(String id, String msg, Object[] translations, Object[] extraParams) { write(Level.CONFIG, id, msg, translations, extraParams, null); }
    @Override
    public void config(PssInternalException input) { write(Level.CONFIG, input); }
    @Override
    public void config(String msg, Throwable e) { write(Level.CONFIG, EMPTY_ID, msg, null, null, e); }

    @Override
    public void info(LogResource msg) { write(Level.INFO, msg, null, null); }
    @Override
    public void info(String id, String msg, Object[] parameters) { write(Level.INFO, id, msg, parameters, null, null); }
    @Override
    public void info(String id, String msg, Object[] translations, Throwable e) { write(Level.INFO, id, msg, translations, null, e); }
    @Override
    public void info(String id, String msg, Object[] translations, Object[] extraParams) { write(Level.INFO, id, msg, translations, extraParams, null); }
    @Override
    public void info(PssInternalException input) { write(Level.INFO, input); }
    @Override
    public void info(String msg, Throwable e) { write(Level.INFO, EMPTY_ID, msg, null, null, e); }
    @Override
    public void info(LogCallBackMethod callBackMethod, String msg, Throwable e) { write(Level.INFO, callBackMethod, msg, e); }

    @Override
    public void warning(String id, String msg, Object[] param) { write(Level.WARNING, id, msg, param, null, null); }
    @Override
    public void warning(LogResource input) { write(Level.WARNING, input, null, null); }
    @Override
    public void warning(String id, String msg, Object[] translations, Throwable e) { write(Level.WARNING, id, msg, translations, null, e); }
    @Override
    public void warning(String id, String msg, Object[] translations, Object[] extraParams) { write(Level.WARNING, id, msg, translations, extraParams, null); }
    @Override
    public void warning(PssInternalException input) { write(Level.WARNING, input); }
    @Override
    public void warning(String msg, Throwable e) { write(Level.WARNING, EMPTY_ID, msg, null, null, e); }
    @Override
    public void warning(LogCallBackMethod callBackMethod, String msg, Throwable e) { write(Level.WARNING, callBackMethod, msg, e); }

    @Override
    public void severe(LogResource input) { write(Level.SEVERE, input, null, null); }
    @Override
    public void severe(String id, String msg, Object[] msgParams) { write(Level.SEVERE, id, msg, msgParams, null, null); }
    @Override
    public void severe(String id, String msg, Object[] msgParams, Throwable e) { write(Level.SEVERE, id, msg, msgParams, null, e); }
    @Override
    public void severe(String id, String msg, Object[] translations, Object[] extraParams) { write(Level.SEVERE, id, msg, translations, extraParams, null); }
    @Override
    public void severe(PssInternalException input) { write(Level.SEVERE, input); }
    @Override
    public void severe(String msg, Throwable e) { write(Level.SEVERE, EMPTY_ID, msg, null, null, e); }
    /**
     * Despite its name, this writes at SEVERE through the callback path.
     */
    @Override
    public void server(LogCallBackMethod callBackMethod, String msg, Throwable e) { write(Level.SEVERE, callBackMethod, msg, e); }

    @Override
    public void log(Level level, String id, String msg, Object[] msgFormat) { write(level, id, msg, msgFormat, null, null); }
    @Override
    public void log(Level level, String id, String msg, Object[] translations, Object[] extraParams) { write(level, id, msg, translations, extraParams, null); }
    @Override
    public void log(Level level, String id, String msg, Object[] translations, Object[] extraParam1, Throwable e) { write(level, id, msg, translations, extraParam1, e); }
    @Override
    public void log(Level level, String msg) { write(level, EMPTY_ID, msg, null, null, null); }
    @Override
    public void logObjects(Level level, String msg, Object[] objects) { write(level, EMPTY_ID, msg, null, objects, null); }
    @Override
    public void log(Level level, String msg, Throwable e) { write(level, EMPTY_ID, msg, null, null, e); }
    /**
     * Unlike finest(String, Object[]), this passes the array as translations, so %d and %s in msg
     * are filled from it.
     */
    @Override
    public void log(Level level, String msg, Object[] param) { write(level, EMPTY_ID, msg, param, null, null); }
    @Override
    public void logObjects(Level level, String msg, Object[] translations, Object[] parameters) { write(level, EMPTY_ID, msg, translations, parameters, null); }
    @Override
    public void log(Level level, String msg, Object[] param, Throwable e) { write(level, EMPTY_ID, msg, param, null, e); }
    @Override
    public void log(Level level, String id, String msg, Object[] param, Throwable e) { write(level, id, msg, param, null, e); }
    @Override
    public void log(Level level, LogResource msg) { write(level, msg, null, null); }
    @Override
    public void log(Level level, LogResource msg, Object[] param) { write(level, msg, param, null); }
    @Override
    public void log(Level level, LogResource msg, Throwable e) { write(level, msg, null, e); }

    @Override
    public void log(Level level, String id, String msg, Object[] translations, Object[] extraParams, String productCode, String installationCode,
            String serverName, String groupName, String technologyCode, String alias, boolean bothDirAndFile)
    {
        // The level is checked before the message is built, for the same reason as in write.
        if (isLoggable(level))
            writeTo(level, getMessage(id, msg, translations), extraParams, null, productCode, installationCode, serverName, groupName, technologyCode, alias, bothDirAndFile);
    }

    /**
     * The instance id is named through the instance name translator, or by its number without one;
     * the technology is this logger's.
     */
    @Override
    public void log(Level level, String id, String msg, Object[] translations, Object[] extraParams, String productCode, String installationCode,
            String serverName, int instanceId, String alias, boolean bothDirAndFile)
    {
        if (!isLoggable(level))
            return;
        InstanceNameTranslator translator = m_instanceTranslator;
        // Example: with no translator, or one that returns null, instance id 3 is named "3".
        String instanceName = (translator == null) ? null : translator.getInstanceName(instanceId);
        if (instanceName == null)
            instanceName = String.valueOf(instanceId);
        ProductDataHolder pdh = m_productData;
        // The technology comes from this logger's product data, or is null when none is set.
        writeTo(level, getMessage(id, msg, translations), extraParams, null, productCode, installationCode, serverName, instanceName,
                (pdh == null) ? null : pdh.getTechnologyCode(), alias, bothDirAndFile);
    }

    @Override
    public void log(Level level, String id, String msg, Object[] translations, Object[] extraParams, String productCode, String installationCode,
            String serverName, String groupName, String technologyCode, String alias, Throwable e, boolean bothDirAndFile)
    {
        if (isLoggable(level))
            writeTo(level, getMessage(id, msg, translations), extraParams, e, productCode, installationCode, serverName, groupName, technologyCode, alias, bothDirAndFile);
    }

    @Override
    public void log(Level level, LogResource msg, Object[] param, String productCode, String installationCode, String serverName,
            String groupName, String technologyCode, String alias, boolean bothDirAndFile)
    {
        // No level check here; writeTo makes it before any lookup.
        writeTo(level, msg, param, null, productCode, installationCode, serverName, groupName, technologyCode, alias, bothDirAndFile);
    }

    /**
     * The message of the id from this logger's resource file, with the translations put in; without
     * a resource file, or for the empty id, the given message.
     */
    @Override
    public LogResource getMessage(String id, String msg, Object[] msgParams)
    {
        // A new translator is built on each call, but its dictionary is loaded once per file path
        // and shared. An id missing from that file yields the cannot-load text rather than msg.
        return new LogResourceTranslator(m_resourceFile, id, msg, msgParams);
    }

    @Override
    public String getMSGTranslation(String id, String msg, Object[] params)
    {
        // Translates at once, whatever the logger's level.
        return getMessage(id, msg, params).getMessage();
    }

    @Override
    public long getMsgCycle()
    {
        return m_msgCycle;
    }

    @Override
    public void setMsgCycle(long msgCycle)
    {
        // Affects only records made after this call.
        m_msgCycle = msgCycle;
    }

    /**
     * The file of the first file handler, else the default log file name of this logger.
     */
    @Override
    public String getDefaultLoggerPath()
    {
        // The first FileHandlerExt in handler order wins, and other handler kinds are skipped.
        // Without one, the expanded LOG_FILE_NAME is returned, which may name a file that was
        // never written.
        Handler[] handlers = getHandlers();
        for (int i = 0; i < handlers.length; i++)
            if (handlers[i] instanceof FileHandlerExt)
                return ((FileHandlerExt)handlers[i]).getFileName();
        return translatePath(LOG_FILE_NAME);
    }
}
