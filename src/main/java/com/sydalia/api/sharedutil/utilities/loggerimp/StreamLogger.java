/*
 * Writes traces to System.err without formatting or resource lookup. isOK filters each call by
 * level threshold and context prefix. Each trace method then prints a bracketed header line,
 * followed by the message, the parameters and the dumpable objects, one per line. Logger.init()
 * without arguments installs one of these with an INFO threshold and no context filter.
 */
package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.shared.logger.Level;

/**
 * Prints traces to the error stream: those at or above the level threshold whose context starts
 * with the given one (any context when none is given).
 */
public class StreamLogger implements LoggerInterface
{
    private final int m_levelThreshold;
    private final String m_context;

    public StreamLogger()
    {
        this(Level.INFO.intValue(), null);
    }

    public StreamLogger(int levelThreshold, String context)
    {
        m_levelThreshold = levelThreshold;
        m_context = context;
    }

    protected boolean isOK(String contextName, Level level)
    {
        // A null level is never printed. Levels are compared by their intValue numbers, so with
        // the default INFO threshold WARNING passes and FINE is dropped.
        if (level == null || level.intValue() < m_levelThreshold)
            return false;
        // The context test is a plain prefix match, so a filter of "com.sydalia.api" also accepts
        // "com.sydalia.api.dataloader". When a filter is set, a null context name always fails.
        return m_context == null || (contextName != null && contextName.startsWith(m_context));
    }

    @Override
    public boolean isLoggerLevelEnabled(String context, Level level)
    {
        return isOK(context, level);
    }

    @Override
    public void trace(String contextName, Level level, Throwable e, Object obj)
    {
        if (!isOK(contextName, level))
            return;
        System.err.println("[ Contex=" + contextName + ", Level=" + level + " ]");
        if (obj != null)
            System.err.println(obj);
        if (e != null)
            e.printStackTrace(System.err);
    }

    @Override
    public void trace(String context, Level level, String id, Object message, Object[] dumpableObjects)
    {
        trace(context, level, id, message, null, dumpableObjects);
    }

    /**
     * Prints the id, the message, each parameter and each object; throwables with their stack
     * trace.
     */
    @Override
    public void trace(String context, Level level, String id, Object message, Object[] params, Object[] dumpableObjects)
    {
        if (!isOK(context, level))
            return;
        System.err.println("[ Contex=" + context + ", Level=" + level + ", Id=" + id + " ]");
        if (message != null)
            System.err.println(message);
        print(params);
        print(dumpableObjects);
    }

    private static void print(Object[] objects)
    {
        if (objects == null)
            return;
        for (int i = 0; i < objects.length; i++)
        {
            // Throwables print their stack trace instead of toString, so a dumped exception shows
            // where it was thrown.
            if (objects[i] instanceof Throwable)
                ((Throwable)objects[i]).printStackTrace(System.err);
            else
                System.err.println(objects[i]);
        }
    }
}
