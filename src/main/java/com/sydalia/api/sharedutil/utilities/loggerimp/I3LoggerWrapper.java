package com.sydalia.api.sharedutil.utilities.loggerimp;

import com.sydalia.api.sharedutil.utilities.LoggerInterface;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;

/**
 * Writes the API's traces through a product logger. A message id is translated by the logger's
 * resources; without a message text the id itself is the text. A message that is not a string
 * (an XML element, say) is written as a parameter, so the formatter prints it whole.
 */
public class I3LoggerWrapper implements LoggerInterface
{
    private final Logger m_logger;

    public I3LoggerWrapper(Logger logger)
    {
        m_logger = logger;
    }

    /**
     * The product logger of a context; here the one given, whatever the context.
     */
    protected Logger getLogger(String context)
    {
        return m_logger;
    }

    @Override
    public boolean isLoggerLevelEnabled(String context, Level level)
    {
        Logger logger = getLogger(context);
        return logger != null && logger.isLoggerLevelEnabled(level);
    }

    @Override
    public void trace(String context, Level level, Throwable e, Object message)
    {
        Logger logger = getLogger(context);
        if (logger == null || !logger.isLoggerLevelEnabled(level))
            return;
        if (message == null || message instanceof String)
            logger.log(level, (String)message, e);
        else
            logger.log(level, Logger.EMPTY_ID, "", null, new Object[] { message }, e);
    }

    @Override
    public void trace(String context, Level level, String id, Object message, Object[] dumpableObjects)
    {
        trace(context, level, id, message, null, dumpableObjects);
    }

    @Override
    public void trace(String context, Level level, String id, Object message, Object[] params, Object[] dumpableObjects)
    {
        Logger logger = getLogger(context);
        if (logger == null || !logger.isLoggerLevelEnabled(level))
            return;
        String text;
        if (message == null)
            text = id;
        else if (message instanceof String)
            text = (String)message;
        else
        {
            text = "";
            dumpableObjects = append(dumpableObjects, message);
        }
        logger.log(level, (id == null) ? Logger.EMPTY_ID : id, text, params, dumpableObjects);
    }

    private static Object[] append(Object[] objects, Object object)
    {
        if (objects == null)
            return new Object[] { object };
        Object[] result = new Object[objects.length + 1];
        System.arraycopy(objects, 0, result, 0, objects.length);
        result[objects.length] = object;
        return result;
    }
}
