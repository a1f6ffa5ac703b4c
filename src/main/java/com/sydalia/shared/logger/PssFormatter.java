package com.sydalia.shared.logger;

import com.belderex.util.logging.SimpleFormatter;
import com.sydalia.shared.util.jre.JreVersion;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class PssFormatter extends SimpleFormatter
{
	/**
	 * Platform line separator, so the output differs between Windows and Unix.
	 */
	public static final String DELIMETER = System.getProperty("line.separator"); // For XML && // Plane format

	protected static final String TAB = "\t"; // Plane format

	/**
	 * Labels are padded to 12 characters so that values line up in column 13.
	 */
	protected static final String ID = "ID        : "; // Plane format
	protected static final String TIME = "Time      : "; // Plane format
	protected static final String THREAD = "Thread    : "; // Plane format
	protected static final String THREAD_ID_OPEN = " (ID: "; // Plane format
	protected static final char THREAD_ID_CLOSE = ')'; // Plane format
	protected static final String MSG = "Msg       : "; // Plane format
	protected static final String MORE = "More      : "; // Plane format
	protected static final String PROCESS = "Process   : N/A"; // Plane format
	protected static final String N_A = "N/A";
	protected static final String SRC = "Src       : N/A"; // Plane format
	protected static final String I3_TIME = "i3 Time   : "; // Plane format
	protected static final String CLASS = "Class     : "; // Plane format
	protected static final String METHOD = "Method    : "; // Plane format
	protected static final String LOGGER = "Logger    : "; // Plane format
	protected static final String EXCEPTION = "Exception : "; // Plane format
	protected static final String FRAME = "Frame     : "; // Plane format
	protected static final String MSG_STACK = "Msg Stack : "; // Plane format
	protected static final String PARAMS = "Params    : "; // Plane format
	protected static final String PARAMETER = "Parameter : "; // Plane format

	protected static final String EVENT_BEGIN = "===EVENT===";
	protected static final String EVENT_END = "===ENDEVENT===";

	public static final String EVENT_TIME = "TM:";
	public static final String EVENT_C_TIME = "I3CT:";
	public static final String EVENT_LEVEL = "LVL:";
	public static final String EVENT_LOGGER_NAME = "LGR:";
	public static final String EVENT_RESOURCE = "RES:";
	public static final String EVENT_PRODUCT = "PR:";
	public static final String EVENT_IT = "IT:";
	public static final String EVENT_TECHNOLOGY = "TE:";
	public static final String EVENT_SERVER = "SR:";
	public static final String EVENT_MESSAGE = "MSG:";
	public static final String EVENT_MORE = "MORE:";
	public static final String EVENT_IN = "IN:";
	public static final String EVENT_LFILE = "LFILE:";
	public static final String EVENT_L_SERVER = "LSR:";
	protected static final String EVENT_NULL = "null";

	protected static final String GMT = "GMT";
	protected static final String ENTRITY_DELIMITER = "========================================";

	/**
	 * The two parts wrap an hour count, for example "...second time in 24 hours. Further...".
	 */
	protected static final String FILERED_MESSAGE_1 = "This message has appeared for the second time in ";
	protected static final String FILERED_MESSAGE_2 = " hours. Further occurrences will be ignored.";

	/**
	 * Date format for I3 logging to return I3 timeformat (not local)
	 */
	public static final SimpleDateFormat i3ct = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * i3ct prints GMT time without a zone suffix.
	 */
	static
	{
		i3ct.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Date format for local logging
	 */
	public static final SimpleDateFormat sf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");

	/**
	 * Date format for local logging short version
	 */
	public static final SimpleDateFormat sf_short_format = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Decimal format
	 */
	protected static DecimalFormat df = new DecimalFormat("00");

	/**
	 * True for jdk 1.4 and higher
	 */
	protected static boolean isJdk4orHigher = false;
	static
	{
		// Evaluated once at class load.
		isJdk4orHigher = new JreVersion().is142OrHigher();
	}

	/**
	 * Formats date according to locale settings.
	 *
	 * @param date
	 *            date to format
	 * @return formatted date
	 */
	public String formatLocalTime(Date date)
	{
		return formatLocalTime(date, false);
	}

	/**
	 * Formats date according to locale settings.
	 *
	 * @param date
	 *            date to format
	 * @param isShortFormat
	 *            to return short date and time format
	 * @return formatted date
	 */
	public String formatLocalTime(Date date, boolean isShortFormat)
	{
		// sf prints local time with its offset, for example "GMT+0200" for a zone two hours ahead.
		// The short form drops milliseconds and zone. SimpleDateFormat keeps mutable state, and
		// these instances are shared by all callers.
		if (isShortFormat)
			synchronized (sf_short_format) { return sf_short_format.format(date); }
		else
			synchronized (sf) { return sf.format(date); }
	}
}
