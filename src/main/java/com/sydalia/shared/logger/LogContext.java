package com.sydalia.shared.logger;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The log file name and product codes of a group of threads. A context is bound to a thread group
 * and found by every thread in it or in its sub-groups; the default context serves all other
 * threads.
 */
public class LogContext implements LogInterface
{
    private static final Map<ThreadGroup, LogContext> m_contexts = new WeakHashMap<ThreadGroup, LogContext>();
    private static volatile LogContext m_defaultContext = null;

    private final String m_handlerFileName;
    private final String m_productCode;
    private final String m_installationCode;
    private final String m_instanceName;
    private final String m_technologyCode;

    private LogContext(String fileName, String productCode, String installationCode, String instanceName, String technologyCode)
    {
        m_handlerFileName = fileName;
        m_productCode = productCode;
        m_installationCode = installationCode;
        m_instanceName = instanceName;
        m_technologyCode = technologyCode;
    }

    public static LogContext bindLogContext(ThreadGroup group, String fileName)
    {
        return bindLogContext(group, fileName, null, null, null, null);
    }

    /**
     * A later bind on the same group replaces the earlier context.
     */
    public static LogContext bindLogContext(ThreadGroup group, String fileName, String productCode, String installationCode, String instanceName, String technologyCode)
    {
        LogContext context = new LogContext(fileName, productCode, installationCode, instanceName, technologyCode);
        synchronized (m_contexts)
        {
            m_contexts.put(group, context);
        }
        return context;
    }

    /**
     * The context of threads whose groups have none of their own.
     */
    public static LogContext bindDefaultLogContext(String fileName, String productCode, String installationCode, String instanceName, String technologyCode)
    {
        m_defaultContext = new LogContext(fileName, productCode, installationCode, instanceName, technologyCode);
        return m_defaultContext;
    }

    /**
     * The context of the nearest thread group, from the current thread's group up, that has one;
     * else the default context, which may be null.
     */
    public static LogContext getLogContext()
    {
        synchronized (m_contexts)
        {
            for (ThreadGroup group = Thread.currentThread().getThreadGroup(); group != null; group = group.getParent())
            {
                LogContext context = m_contexts.get(group);
                if (context != null)
                    return context;
            }
        }
        return m_defaultContext;
    }

    @Override
    public String getHandlerFileName()
    {
        return m_handlerFileName;
    }

    public String getProductCode()
    {
        return m_productCode;
    }

    public String getInstallationCode()
    {
        return m_installationCode;
    }

    public String getInstanceName()
    {
        return m_instanceName;
    }

    public String getTechnologyCode()
    {
        return m_technologyCode;
    }
}
