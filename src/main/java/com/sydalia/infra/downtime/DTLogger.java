/*
 * Gives the downtime code static FINE, WARNING and SEVERE logging by message id through one logger
 * loaded on first use.
 */
package com.sydalia.infra.downtime;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class DTLogger
{
	/**
	 * Being volatile lets init read the field without locking, while getLogger re-checks it under
	 * the lock so the logger is loaded once.
	 */
	private static volatile Logger log = null;

	private static synchronized void getLogger()
	{
		if (log == null)
			log = LogService.loadLoggerUniqueComponent("com.sydalia.shared.util.downtime","IN","FP",null);
	}

	private static void init()
	{
		if (log == null)
			getLogger();
	}

	public static void logFine(String msgId)
	{log(Level.FINE,msgId);}

	public static void logWarning(String msgId)
	{log(Level.WARNING,msgId);}

	public static void logWarning(Throwable e, String msgId)
	{log(Level.WARNING,e,msgId);}

	public static void logError(Throwable e, String msgId)
	{log(Level.SEVERE,e,msgId);}

	private static void log(Level l, Throwable e, String msgId)
	{
		init();
		log.log(l,msgId,e);
	}

	private static void log(Level l, String msgId)
	{
		init();
		log.log(l,msgId);
	}
}
