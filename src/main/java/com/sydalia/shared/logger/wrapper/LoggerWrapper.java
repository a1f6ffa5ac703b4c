/*
 * Adapts a Logger obtained from LogService to the LogServices interface, so callers can log with
 * plain int levels or with level-named methods. The constructor loads the underlying logger once
 * and stores it with the product and agent codes, and every method then forwards to that one
 * logger. The level-named methods, levelActive and getMaxLogLevel catch any Throwable and report
 * it on standard error through printException. The int-level log and logObjects overloads, the
 * accessors, finerActive and finestActive let failures through. Int levels become Level objects in
 * intToLevel, and the newLogger flag decides how several single-message calls shape their
 * arguments.
 */
package com.sydalia.shared.logger.wrapper;

import com.belderex.util.logging.Filter;
import com.belderex.util.logging.Handler;
import com.belderex.util.logging.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Package-private, so instances are created from within this package; one instance wraps exactly
 * one underlying logger.
 */
class LoggerWrapper implements LogServices {

    /**
     * isFatCarat picks LogService.loadLoggerLocal over LogService.loadLogger; both receive the
     * class name and the two codes, with the remaining arguments null or false. Assignment order
     * matters: productCode and agentCode are set before the loader call reads them.
     */
    public LoggerWrapper(String sourceClassName, String pCode, String aCode, boolean isNewLogger, boolean isFatCarat) {
        newLogger = isNewLogger;
        productCode = pCode;
        agentCode = aCode;
        if (isFatCarat)
            logger = LogService.loadLoggerLocal(sourceClassName, null, productCode, agentCode, null, null, false, null);
        else
            logger = LogService.loadLogger(sourceClassName, null, productCode, agentCode, null, null, false, null);
    }

    /**
     * Synchronized on this wrapper, like every other single-message method and the two shortest
     * log overloads, so those calls run one at a time per instance. The other level-named
     * overloads and the remaining log overloads take no lock.
     */
    public synchronized void finest(String string) {

        try {
            logger.finest(string);
        } catch (Throwable thr) {
            // Throwable is caught, so Errors as well as exceptions stop here: the failure is
            // printed and the caller returns normally as if the message had been logged.
            printException(thr);
        }

    }

    public void finest(String key, String key1, Object aparams[]) {

        try {
            logger.finest(key, key1, aparams);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void finest(String key, Throwable thrown) {

        try {
            logger.finest(key, thrown);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void finest(String key, Object xjavaObject[]) {

        try {
            logger.finest(key, xjavaObject);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public synchronized void finer(String string) {
        try {
            logger.finer(string);
        } catch (Throwable thr) {
            printException(thr);
        }
    }

    public void finer(String key, String key1, Object aparams[]) {
        try {
            logger.finer(key, key1, aparams);
        } catch (Throwable thr) {
            printException(thr);
        }
    }

    public void finer(String key, Throwable thrown) {
        try {
            logger.finer(key, thrown);
        } catch (Throwable thr) {
            printException(thr);
        }
    }

    public void finer(String key, Object xjavaObject[]) {
        try {
            logger.finer(key, xjavaObject);
        } catch (Throwable thr) {
            printException(thr);
        }
    }


    public synchronized void fine(String string) {

        try {
            logger.fine(string);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void fine(String key, String key1, Object aparams[]) {

        try {
            logger.fine(key, key1, aparams);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void fine(String key, Throwable thrown) {

        try {
            logger.fine(key, thrown);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void fine(String key, Object xjavaObject[]) {

        try {
            logger.fine(key, xjavaObject);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    /**
     * With newLogger the message itself travels as the key with an empty second argument.
     * Otherwise it becomes the second argument under key "-1" through the three-argument overload,
     * which does its own catching.
     */
    public synchronized void config(String message) {
        if (newLogger)
            try {
                logger.config(message, "", null);
            } catch (Throwable thr) {
                printException(thr);
            }
        else {
            config("-1", message, null);
        }
    }

    public void config(String key, String key1, Object aparams[]) {

        try {
            logger.config(key, key1, aparams);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void config(String key, String key1, Object aparams[], Throwable thrown) {

        try {
            logger.config(key, key1, aparams, thrown);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void config(String key, String key1, Object aparams[], Object xjavaObject[]) {

        try {
            logger.config(key, key1, aparams, xjavaObject);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    /**
     * Same split as config(String): info("started") reaches the logger as ("started", "", null)
     * with newLogger and as ("-1", "started", null) without it.
     */
    public synchronized void info(String string) {
        if (newLogger)

            try {
                logger.info(string, "", null);
            } catch (Throwable thr) {
                printException(thr);
            }
        else {
            info("-1", string, null);
        }

    }

    public void info(String key, String key1, Object aparams[]) {

        try {
            logger.info(key, key1, aparams);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void info(String key, String key1, Object aparams[], Throwable thrown) {

        try {
            logger.info(key, key1, aparams, thrown);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void info(String key, String key1, Object aparams[], Object xjavaObject[]) {

        try {
            logger.info(key, key1, aparams, xjavaObject);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public synchronized void warning(String message) {
        if (newLogger)
            try {
                logger.warning(message, "", null);
            } catch (Throwable thr) {
                printException(thr);
            }
        else {
            warning("-1", message, null);
        }
    }

    public void warning(String key, String key1, Object aparams[]) {

        try {
            logger.warning(key, key1, aparams);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void warning(String key, String key1, Object aparams[], Throwable thrown) {

        try {
            logger.warning(key, key1, aparams, thrown);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void warning(String key, String key1, Object aparams[], Object xjavaObject[]) {

        try {
            logger.warning(key, key1, aparams, xjavaObject);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public synchronized void severe(String message) {
        if (newLogger)

            try {
                logger.severe(message, "", null);
            } catch (Throwable thr) {
                printException(thr);
            }
        else {
            severe("-1", message, null);
        }


    }

    public void severe(String key, String key1, Object aparams[]) {

        try {
            logger.severe(key, key1, aparams);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void severe(String key, String key1, Object aparams[], Throwable thrown) {

        try {
            logger.severe(key, key1, aparams, thrown);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    public void severe(String key, String key1, Object aparams[], Object xjavaObject[]) {

        try {
            logger.severe(key, key1, aparams, xjavaObject);
        } catch (Throwable thr) {
            printException(thr);
        }

    }

    /**
     * With newLogger the text goes to the logger's two-argument form; otherwise it is resent under
     * key "-1" through the four-argument overload below. No log or logObjects overload catches, so
     * logger failures reach the caller.
     */
    public synchronized void log(int level, String string) {
        if (newLogger) {
            logger.log(intToLevel(level), string);
        } else {
            log(level, "-1", string, null);
        }
    }

    /**
     * The old path resolves to the five-argument overload ending in a Throwable, since thrown is
     * not an Object[], so the text becomes the message under key "-1".
     */
    public synchronized void log(int level, String key, Throwable thrown) {
        if (newLogger) {
            logger.log(intToLevel(level), key, thrown);
        } else {
            log(level, "-1", key, null, thrown);
        }
    }

    public void log(int level, String key, String key1, Object aparams[]) {
        logger.log(intToLevel(level), key, key1, aparams);
    }

    public void log(int level, String key, String key1, Object aparams[], Object xjavaObject[])
    {
        logger.log(intToLevel(level), key, key1, aparams, xjavaObject);
    }

    public void logObjects(int level, String key, Object xjavaObject[])
    {
        logger.logObjects(intToLevel(level), key, xjavaObject);
    }

    public void log(int level, String key, Object xjavaObject[])
    {
        logger.log(intToLevel(level), key, xjavaObject);
    }

    public void logObjects(int level, String key, Object xjavaObject[], Object xjavaObject1[])
    {
        logger.logObjects(intToLevel(level), key, xjavaObject, xjavaObject1);
    }

    public void log(int level, String msg, Object param[], Throwable e)
    {
        logger.log(intToLevel(level), msg, param, e);
    }

    /**
     * The location arguments and bothDirAndFile pass straight through; neither this nor any other
     * multi-argument overload consults newLogger.
     */
    public void log(int level, String key, String msg, Object params[], Object params2[], String productCode, String installationCode,
                    String serverName, String groupName, String technologyCode, String alias, boolean bothDirAndFile)
    {
        logger.log(intToLevel(level), key, msg, params, params2, productCode, installationCode, serverName, groupName, technologyCode, alias, bothDirAndFile);
    }

    public void log(int level, String key, String msg, Object params[], Object params2[], String productCode, String installationCode,
                    String serverName, String groupName, String technologyCode, String alias, Throwable thrown, boolean bothDirAndFile)
    {
        logger.log(intToLevel(level), key, msg, params, params2, productCode, installationCode, serverName, groupName, technologyCode, alias, thrown, bothDirAndFile);
    }

    /**
     * Only level goes through intToLevel; severity and escalate are forwarded unchanged.
     */
    public void log(int level, String key, String msg, Object params[], Object params2[], String productCode, String agentCode,
                    String custMsgId, int severity, String extendedMsgId, boolean escalate) {
        logger.log(intToLevel(level), key, msg, params, params2, productCode, agentCode, custMsgId, severity, extendedMsgId, escalate);
    }

    public void log(int level, String key, String msg, Object params[], Throwable thrown)
    {
        logger.log(intToLevel(level), key, msg, params, thrown);
    }

    public void log(int level, String key, Object params[], String productCode, String agentCode, Throwable thrown)
    {
        // Fills the logger's 13-argument form with a null message and params2, then two further
        // nulls, then this wrapper's stored product and agent codes, then the caller's codes, the
        // Throwable, and false for the final flag.
        logger.log(intToLevel(level), key, null, params, null, null, null, this.productCode, this.agentCode, productCode, agentCode, thrown, false);
    }

    /**
     * These accessors, down to getDefaultLoggerPath, forward directly without catching, so any
     * failure from the underlying logger propagates.
     */
    public Level getLevel() {
        return logger.getLevel();
    }

    public void setLevel(Level level) {
        logger.setLevel(level);
    }

    public void addHandler(Handler handler) {
        logger.addHandler(handler);
    }

    public void removeHandler(Handler handler) {
        logger.removeHandler(handler);
    }

    public Filter getFilter() {
        return logger.getFilter();
    }

    public void setFilter(Filter filter) {
        logger.setFilter(filter);
    }

    public long getMsgCycle()
    {
        return logger.getMsgCycle();
    }

    public void setMsgCycle(long msgCycle) { logger.setMsgCycle(msgCycle); }

    public String getMSGTranslation(String id, String msg, Object params[])
    {
        return logger.getMSGTranslation(id, msg, params);
    }

    public String getDefaultLoggerPath() {
        return logger.getDefaultLoggerPath();
    }

    /**
     * Checks the mapped level against the logger; if the check throws, the failure is printed and
     * the level is reported inactive.
     */
    public boolean levelActive(int level)
    {
        try
        {
            return logger.isLoggerLevelEnabled(intToLevel(level));
        }
        catch (Throwable thr)
        {
            printException(thr);
            return false;
        }
    }

    /**
     * Returns the current level's numeric value; if the lookup throws, including a
     * NullPointerException from a null level, SEVERE's value is returned instead.
     */
    public int getMaxLogLevel()
    {
        try
        {
            return logger.getLevel().intValue();
        }
        catch (Throwable thr)
        {
            printException(thr);
            return com.sydalia.shared.logger.Level.SEVERE.intValue();
        }
    }

    /**
     * True when FINER's numeric value is at or above the current level's. Unlike levelActive,
     * nothing is caught, so a null level throws NullPointerException to the caller.
     */
    public boolean finerActive()
    {

        if (com.sydalia.shared.logger.Level.FINER.intValue() >= logger.getLevel().intValue())
            return true;
        else
            return false;
    }

    /**
     * Same comparison using FINEST.
     */
    public boolean finestActive()
    {

        if (com.sydalia.shared.logger.Level.FINEST.intValue() >= logger.getLevel().intValue())
            return true;
        else
            return false;
    }


    /**
     * Writes the wrapper's runtime class name, the exception's type and its message to standard
     * error; a missing message prints as "null", and no stack trace is written.
     */
    private void printException(Throwable thr)
    {
        System.err.println("\nMessage from " + this.getClass().getName() + ". Exception type: " + thr.getClass().getName()
                + " , Exception message:\n" + thr.getMessage() + "\n was thrown while using the Logger\n");
    }

    /**
     * Maps 1 through 8 onto SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST and ALL. 0,
     * negatives and anything above 8 fall to SEVERE, so log(9, "x") is sent as SEVERE.
     */
    private com.sydalia.shared.logger.Level intToLevel(int level)
    {
        com.sydalia.shared.logger.Level result = com.sydalia.shared.logger.Level.SEVERE;

        switch (level)
        {
            case 1:
                result = com.sydalia.shared.logger.Level.SEVERE;
                break;
            case 2:
                result = com.sydalia.shared.logger.Level.WARNING;
                break;
            case 3:
                result = com.sydalia.shared.logger.Level.INFO;
                break;
            case 4:
                result = com.sydalia.shared.logger.Level.CONFIG;
                break;
            case 5:
                result = com.sydalia.shared.logger.Level.FINE;
                break;
            case 6:
                result = com.sydalia.shared.logger.Level.FINER;
                break;
            case 7:
                result = com.sydalia.shared.logger.Level.FINEST;
                break;
            case 8:
                result = com.sydalia.shared.logger.Level.ALL;
                break;
            default:
                result = com.sydalia.shared.logger.Level.SEVERE;
        }
        return result;
    }

    /**
     * Set only in the constructor; chooses between passing single-message text as the key and
     * sending it under key "-1".
     */
    private boolean newLogger;
    /**
     * Loaded once in the constructor and shared by every forwarding method.
     */
    private Logger logger;
    /**
     * Both codes go to the loader and are also placed ahead of the caller's codes in the
     * six-argument log overload.
     */
    private String productCode;
    private String agentCode;
}
