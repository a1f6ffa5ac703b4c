package com.sydalia.infra.time;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Utility class for logging of the time components.
 */
public class CommonTimeLogger
{
	private static Logger	log				= null;
	private static Logger	historyLog	= null;

	private static void getLogger()
	{
		log = LogService.loadLoggerLocal("com.sydalia.infra.time", null, "IN", "INBA", null, null, false, null);
		historyLog = LogService.loadLoggerLocal("com.sydalia.infra.time.history", null, "IN", "FP", null, null, false, "infra.common_time");
	}

	/**
	 * Both loggers are created together, so checking log alone also covers historyLog.
	 */
	private static void init()
	{
		if (log == null)
		{
			getLogger();
		}
	}

	public static void logFinest(String msg)
	{
		init();
		log.finest(msg);
	}

	public static void logFine(String msg)
	{
		init();
		log.fine(msg);
	}

	public static void logHistory(int id, String msg)
	{
		init();
		// The id becomes the message key, and msg is also passed as the only parameter.
		historyLog.log(Level.CONFIG, Integer.toString(id), msg, new Object[] { msg });
	}

	/**
	 * @param resource - resource id to be used for looking up
	 * @param dbgMsg - either english or resource ID
	 * @param parms
	 */
	public static void logWarning(int resource, String dbgMsg, Object[] parms)
	{
		init();
		// The numeric resource id is passed as a string key.
		log.warning(Integer.toString(resource), dbgMsg, parms);
	}

	/**
	 * @param resource - resource id to be used for looking up
	 * @param dbgMsg - either english or resource ID
	 * @param e
	 * @param parms
	 */
	public static void logWarning(int resource, String dbgMsg, Throwable e, Object[] parms)
	{
		init();
		log.log(Level.WARNING, Integer.toString(resource), dbgMsg, parms, e);
	}
}
