package com.sydalia.infra.update;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Static entry point for two separately named loggers: core and history. Each is loaded on first
 * use and then reused.
 */
public class UpdateLogger {

	/** Log */
	private static Logger m_log = null;
	
	/** Log */
	private static Logger m_historyLogger = null;
		
	/**
	 * load the log
	 * 
	 * @return log
	 */
	private static Logger getLogger() {
		// Loaded on the first call and cached for all later calls.
		if (m_log == null)
			m_log = LogService.loadLogger("com.sydalia.infra.update.core",null,
                    "IN","FP",null,null, false, null);
		return m_log;
	}
	
	/**
	 * is given level enabled ?
	 * 
	 * @param level           level
	 * @return true if enabled
	 */
	public static boolean isLoggerLevelEnabled(Level level) {
		return getLogger().isLoggerLevelEnabled(level);
	}
	
	/**
	 * Passes everything straight to the core logger at WARNING level.
	 */
	public static void warn(String resource,String debugMessage, Object[] parameters, Object[] additionalParameters, Throwable e)  {
		getLogger().log(Level.WARNING, resource , debugMessage, parameters, additionalParameters, e);
	}

	
	/**
	 * records a debug message (finest)
	 * 
	 * @param debugMessage debug message
	 */
	public static void finest(String debugMessage) {
		getLogger().finest(debugMessage);
	}

	/**
	 * records a debug message (finer)
	 * 
	 * @param debugMessage debug message
	 */
	public static void finer(String debugMessage)  {
		getLogger().finer(debugMessage);
	}

	/**
	 * records a debug message (fine)
	 * 
	 * @param debugMessage debug message
	 */
	public static void fine(String debugMessage) {
		// Same as fine with no throwable attached.
		fine(debugMessage, null);
	}

	/**
	 * records a debug message (fine)
	 * 
	 * @param debugMessage debug message
	 * @param e            exception
	 */
	public static void fine(String debugMessage, Throwable e)  {
		getLogger().fine(debugMessage, e);
	}
	
	/**
	 * load the log
	 * 
	 * @return log
	 */
	public static Logger getHistoryLogger() {
		// Has its own logger name, so history records stay separate from core debug output.
		if (m_historyLogger == null)
			m_historyLogger = LogService.loadLogger("com.sydalia.infra.update.history",null,
                    "IN","FP",null,null, false, null);
		return m_historyLogger;
	}

}
