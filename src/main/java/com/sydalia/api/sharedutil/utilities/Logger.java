package com.sydalia.api.sharedutil.utilities;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.loggerimp.StreamLogger;
import com.sydalia.shared.logger.Level;

/**
 * Static logging for the API, the data loader and the controller. Calls go to the logger
 * implementation given to init, under the context given there (or the one named in the call).
 * Before init every call does nothing.
 */
public class Logger
{
	public static final Level OFF = Level.OFF;
	public static final Level SEVERE = Level.SEVERE;
	public static final Level WARNING = Level.WARNING;
	public static final Level INFO = Level.INFO;
	public static final Level CONFIG = Level.CONFIG;
	public static final Level FINE = Level.FINE;
	public static final Level FINER = Level.FINER;
	public static final Level FINEST = Level.FINEST;
	public static final Level ALL = Level.ALL;

	/** Context of init() without arguments */
	public static final String DEFAULT_CONTEXT = "com.sydalia.api";

	private static volatile String m_context = null;
	private static volatile LoggerInterface m_logger = null;

	private Logger()
	{
	}

	/**
	 * Writes INFO and above to the error stream.
	 */
	public static void init()
	{
		init(DEFAULT_CONTEXT, new StreamLogger(INFO.intValue(), null));
	}

	public static void init(String context, LoggerInterface logger)
	{
		m_logger = logger;
		m_context = context;
	}

	/**
	 * Reads "context" and the implementation from "logger-imp" (class name and its settings).
	 */
	public static void init(Conf conf) throws Exception
	{
		init(conf.getString("context", DEFAULT_CONTEXT), (LoggerInterface)InstanceFactory.newInstance(conf.getConf("logger-imp")));
	}

	/**
	 * @return the context given to init, or null before init
	 */
	public static String getContext()
	{
		return m_context;
	}

	public static boolean isLoggerLevelEnabled(Level level)
	{
		return isLoggerLevelEnabled(m_context, level);
	}

	public static boolean isLoggerLevelEnabled(String context, Level level)
	{
		LoggerInterface logger = m_logger;
		return logger != null && logger.isLoggerLevelEnabled(context, level);
	}

	public static void trace(Level level, Object message)
	{
		trace(m_context, level, null, message);
	}

	public static void trace(Level level, Throwable e, Object message)
	{
		trace(m_context, level, e, message);
	}

	public static void trace(String context, Level level, Object message)
	{
		trace(context, level, null, message);
	}

	public static void trace(String context, Level level, Throwable e, Object message)
	{
		LoggerInterface logger = m_logger;
		if (logger != null)
			logger.trace(context, level, e, message);
	}

	public static void severe(String id, Object... params)
	{
		log(SEVERE, id, params, null);
	}

	public static void severe(String id, Object[] params, Object[] dumpableObjects)
	{
		log(SEVERE, id, params, dumpableObjects);
	}

	public static void warning(String id, Object... params)
	{
		log(WARNING, id, params, null);
	}

	public static void warning(String id, Object[] params, Object[] dumpableObjects)
	{
		log(WARNING, id, params, dumpableObjects);
	}

	public static void info(String id, Object... params)
	{
		log(INFO, id, params, null);
	}

	public static void info(String id, Object[] params, Object[] dumpableObjects)
	{
		log(INFO, id, params, dumpableObjects);
	}

	public static void config(String id, Object... params)
	{
		log(CONFIG, id, params, null);
	}

	public static void config(String id, Object[] params, Object[] dumpableObjects)
	{
		log(CONFIG, id, params, dumpableObjects);
	}

	public static void fine(String id, Object... params)
	{
		log(FINE, id, params, null);
	}

	public static void fine(String id, Object[] params, Object[] dumpableObjects)
	{
		log(FINE, id, params, dumpableObjects);
	}

	public static void finest(String id, Object... params)
	{
		log(FINEST, id, params, null);
	}

	public static void finest(String id, Object[] params, Object[] dumpableObjects)
	{
		log(FINEST, id, params, dumpableObjects);
	}

	/**
	 * The id names the message in the implementation's resources; the params fill it in.
	 */
	private static void log(Level level, String id, Object[] params, Object[] dumpableObjects)
	{
		LoggerInterface logger = m_logger;
		if (logger != null)
			logger.trace(m_context, level, id, null, params, dumpableObjects);
	}
}
