/*
 * Declares logging calls with no behaviour of their own: named methods from finest to severe, log
 * calls that take an int level, and getters and setters for the level, handlers, filter and
 * message cycle. Many calls take a message key, a message and a params array. Overloads add a
 * Throwable, an extra objects array, or destination fields.
 */
package com.sydalia.shared.logger.wrapper;

import com.belderex.util.logging.Filter;
import com.belderex.util.logging.Handler;
import com.belderex.util.logging.Level;

/**
 * Logging calls with int levels (1 SEVERE ... 7 FINEST, 8 ALL) and plain message keys, for code
 * that does not use the product logger directly.
 */
interface LogServices {
    void finest(String message);
    /**
     * The key, message and params triple recurs through the interface and matches the arguments of
     * getMSGTranslation.
     */
    void finest(String key, String message, Object[] params);
    void finest(String message, Throwable thrown);
    void finest(String message, Object[] objects);
    void finer(String message);
    void finer(String key, String message, Object[] params);
    void finer(String message, Throwable thrown);
    void finer(String message, Object[] objects);
    void fine(String message);
    void fine(String key, String message, Object[] params);
    void fine(String message, Throwable thrown);
    void fine(String message, Object[] objects);
    void config(String message);
    void config(String key, String message, Object[] params);
    /**
     * From config upward, the Throwable and objects overloads also take the key; finest to fine
     * take those with the message only.
     */
    void config(String key, String message, Object[] params, Throwable thrown);
    void config(String key, String message, Object[] params, Object[] objects);
    void info(String message);
    void info(String key, String message, Object[] params);
    void info(String key, String message, Object[] params, Throwable thrown);
    void info(String key, String message, Object[] params, Object[] objects);
    void warning(String message);
    void warning(String key, String message, Object[] params);
    void warning(String key, String message, Object[] params, Throwable thrown);
    void warning(String key, String message, Object[] params, Object[] objects);
    void severe(String message);
    void severe(String key, String message, Object[] params);
    void severe(String key, String message, Object[] params, Throwable thrown);
    void severe(String key, String message, Object[] params, Object[] objects);
    /**
     * Unlike the named methods, these calls take the level as an int.
     */
    void log(int level, String message);
    void log(int level, String message, Throwable thrown);
    void log(int level, String key, String message, Object[] params);
    void log(int level, String key, String message, Object[] params, Object[] objects);
    /**
     * Named apart from log because log(int, String, Object[]) already takes its array as params,
     * and the same signature cannot be declared twice.
     */
    void logObjects(int level, String message, Object[] objects);
    void log(int level, String message, Object[] params);
    void logObjects(int level, String message, Object[] params, Object[] objects);
    void log(int level, String message, Object[] params, Throwable thrown);
    /**
     * Three overloads carry product, installation, server and alias fields, and each ends with the
     * bothDirAndFile flag.
     */
    void log(int level, String key, String message, Object[] params, Object[] objects, String productCode, String installationCode,
            String serverName, String groupName, String technologyCode, String alias, boolean bothDirAndFile);
    void log(int level, String key, String message, Object[] params, Object[] objects, String productCode, String installationCode,
            String serverName, String groupName, String technologyCode, String alias, Throwable thrown, boolean bothDirAndFile);
    /**
     * Takes an int instanceId where the two overloads before it take groupName and technologyCode.
     */
    void log(int level, String key, String message, Object[] params, Object[] objects, String productCode, String installationCode,
            String serverName, int instanceId, String alias, boolean bothDirAndFile);
    void log(int level, String key, String message, Object[] params, Throwable thrown);
    /**
     * Has a key and params but no message string.
     */
    void log(int level, String key, Object[] params, String productCode, String installationCode, Throwable thrown);
    /**
     * Level, Handler and Filter here are the belderex logging types, whereas levelActive and
     * getMaxLogLevel work with int levels.
     */
    Level getLevel();
    void setLevel(Level level);
    void addHandler(Handler handler);
    void removeHandler(Handler handler);
    Filter getFilter();
    void setFilter(Filter filter);
    long getMsgCycle();
    void setMsgCycle(long msgCycle);
    String getMSGTranslation(String key, String message, Object[] params);
    String getDefaultLoggerPath();
    boolean levelActive(int level);
    int getMaxLogLevel();
    boolean finerActive();
    boolean finestActive();
}
