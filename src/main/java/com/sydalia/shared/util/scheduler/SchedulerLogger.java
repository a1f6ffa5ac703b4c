/*
 * Static logging facade for the scheduler. It loads one shared Logger lazily on first use. debug
 * always writes to the logger at fine level. It also prints a timestamped line to standard output
 * when a file named "scheduler_debug" exists in the working directory.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.io.File;
import java.util.Calendar;

public class SchedulerLogger {

	/**
	 * Volatile together with the synchronized recheck in getLogger means only one logger is ever
	 * loaded, even under concurrent first calls.
	 */
	private static volatile Logger logger = null;
	private static boolean debugLoaded = false;
	private static boolean debugIndicator = false;

	public static void log(Throwable e, Level l, String resource) {
		init();
		logger.log(l, resource, null, null, e);
	}

	public static void log(Level l, String resource) {
		init();
		logger.log(l, resource, null, null, new Object[]{});
	}

	public static void log(Level l, String resource, Object parameter) {
		init();
		logger.log(l, resource, null, null, new Object[]{parameter});
	}

	public static void fine(String msg) {
		init();
		logger.fine( msg);
	}

	private static void init() {
		if (logger == null)
			getLogger();
	}

	private static synchronized void getLogger() {

		if (logger == null)
			logger = LogService.loadLogger("com.sydalia.shared.util.scheduler", null, "IN", "FP", null, null, false, null);
	}

	private static synchronized void loadDebug() {

		File f = new File("scheduler_debug");
		if (f.exists())
			debugIndicator = true;
		else
			debugIndicator = false;
	}

	/**
	 * The file is checked only on the first call. Creating or deleting it later has no effect
	 * until the class is loaded again.
	 */
	private static boolean doDebug() {
		if (!debugLoaded) {
			loadDebug();
			debugLoaded = true;
		}
		return debugIndicator;
	}

	private static String formatDate() {
		Calendar cal = Calendar.getInstance();
		// MONTH is shifted from its zero base and the hour is on a 24-hour clock, but no field is padded: 9:05:03.007
		// in January prints as "...-1-... 9:5:3.7".
		return cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) + "." + cal.get(Calendar.MILLISECOND);
	}

	public static void debug(String msg) {

		fine( msg);
		
		// Console output is extra; the fine log entry above is written either way.
		if(!doDebug())
			return;

		System.out.println(formatDate() + " " + msg);
		System.out.flush();

	}

}
