/*
 * Routes license messages either to standard output or to a lazily loaded component logger. Each
 * logging method first checks specialCare: when the I3_ROOT_FOLDER system property is set,
 * messages and stack traces go to the console and the logger is never loaded. Otherwise init loads
 * the logger through LogService on first use, and the message is passed to it with a level and
 * message id.
 */
package com.sydalia.shared.lm;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class LCLogger {
	/**
	 * Stays null until the first log call made without the I3_ROOT_FOLDER property.
	 */
	private static Logger log = null;

	static boolean specialCare() {
		if (System.getProperty("I3_ROOT_FOLDER") != null)
			return true;
		return false;
	}

	private static void init() {
		if (log == null)
			getLogger();
	}

	// simple logfine
	public static void logFine(String msg) {
		log(msg, Level.FINE);
	}

	public static void logFine(Exception e, String msg) {
		log(e, Level.FINE, msg);
	}

	// warning and error logging
	public static void logWarning(String msg) {
		log(msg, Level.WARNING);
	}

	public static void logWarning(Exception e, String msgId) {
		log(e, Level.WARNING, msgId);
	}

	public static void logWarning(String msgId, String msg, Object[] params) {
		if (specialCare()) {
			System.out.println("message from license(level:" + Level.WARNING.toString() + "): " + msg);
			return;
		}
		init();
		log.log(Level.WARNING, msgId, msg, params);
	}

	public static void logError(Exception e) {
		log(e, Level.SEVERE);
	}

	public static void logError(Exception e, String msgId) {
		log(e, Level.SEVERE, msgId);
	}

	// simple logging
	private static void log(Exception e, Level l) {
		if (specialCare()) { // when I3_ROOT_FOLDER is set, print to the console
			System.out.println("message from license(level:" + l.toString()
					+ ")");
			e.printStackTrace();
			return;
		}
		init();
		// Exception logs without an id use message id -1 and a fixed text, and the exception is
		// passed to the logger.
		log.log(l, "-1", "error in licenese", null, e);
	}

	// simple logging
	private static void log(String msg, Level l) {
		if (specialCare()) { // when I3_ROOT_FOLDER is set, print to the console
			System.out.println("message from license(level:" + l.toString()
					+ "): " + msg);
			return;
		}
		init();
		// Plain messages are logged with message id -1 and no parameters.
		log.log(l, "-1", msg, null);
	}

	private static void log(Exception e, Level l, String msgId) {
		// On the console path msgId is not printed; only the level and the stack trace appear.
		if (specialCare()) {
			System.out.println("message from license(level:" + l.toString()
					+ ")");
			e.printStackTrace();
			return;
		}
		init();
		log.log(l, msgId, "error in licenese", null, e);
	}

	private static synchronized void getLogger() {
		log = LogService.loadLoggerUniqueComponent(
				"com.sydalia.shared.lm", "IN", "INBA", null);
	}

}
