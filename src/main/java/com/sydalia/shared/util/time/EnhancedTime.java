package com.sydalia.shared.util.time;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EnhancedTime {
	public static final long ONE_SECOND	= 1000l;
	public static final long ONE_MINUTE	= ONE_SECOND*60l;
	public static final long ONE_HOUR	= ONE_MINUTE*60l;	
	public static final long ONE_DAY	= ONE_HOUR*24l;
	
	private long m_time;
	
	public EnhancedTime(long time) {
		m_time = time;
	}
	
	public EnhancedTime() {
		this(System.currentTimeMillis());
	}
	
	public String toString() {
		return PsDateFormat.formatGMT(m_time);
	}
	
	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Throwable thr) {}
	}
	
	/***************************************************************************
	 * Parse a GMT time string and return its value in milliseconds since
	 * January 1, 1970, 00:00:00.
	 * 
	 * @param val
	 * @return 
	 * @throws PssInternalException
	 **************************************************************************/
	public static long parseGmtTime(String val) throws PssInternalException {
		try {
			return PsDateFormat.parseGMT(val).getTime();
		} catch (ParseException e) {
			throw new PssInternalException(e, "error formatting time field " + val);
		}
	}

	/***************************************************************************
	 * Short format of yyyy-MM-dd_HH.mm.ss for file names
	 * 
	 * @return
	 **************************************************************************/
	public String getTimeForFileName() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");
		return format.format(new Date(m_time));
	}
	
	/***************************************************************************
	 * format for a text message:
	 *   yyyy-MM-dd HH:mm:ss
	 * 
	 * @return
	 **************************************************************************/
	public String getTimeForTextMessage() {
		return getTimeForTextMessage(false);
	}
	
	/***************************************************************************
	 * 
	 * @param isMilliseconds	(optional) default is false
	 * @return
	 **************************************************************************/
	public String getTimeForTextMessage(boolean isMilliseconds) {
		return getTimeForTextMessage(isMilliseconds, false, false);
	}
	
	/***************************************************************************
	 * 
	 * @param isMilliseconds	(optional) default is false
	 * @param dateOnly			(optional) default is false
	 * @param timeOnly			(optional) default is false
	 * @return
	 **************************************************************************/
	public String getTimeForTextMessage(boolean isMilliseconds, boolean dateOnly, boolean timeOnly) {
		String pattern;
		
		if (dateOnly) {
			pattern = "yyyy-MM-dd";
		} else if (timeOnly) {
			pattern = "HH:mm:ss";
		} else {
			pattern = "yyyy-MM-dd HH:mm:ss";
		}
		if (isMilliseconds) {
			pattern += ".SSS";
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		return format.format(new Date(m_time));
	}
	
	/***************************************************************************
	 * Format the stored value as a duration: HH:mm:ss.SSS
	 * 
	 * @return
	 **************************************************************************/
	public String getDurationDescription() {
		String res;
		long time = m_time;
		long hours = (time / ONE_HOUR);
		time -= (hours * ONE_HOUR);
		long min = time / ONE_MINUTE;
		time -= (min * ONE_MINUTE);
		long sec = time / ONE_SECOND;
		time -= (sec * ONE_SECOND);
		long msec = time;
		
		res = String.format("%02d:%02d:%02d.%03d", hours, min, sec, msec);
		
		return res;
	}
	
	/***************************************************************************
	 * Format the stored value as a duration: HH:mm:ss.SSS, or HH:mm:ss without
	 * the milliseconds.
	 * 
	 * @param isMilliseconds
	 * @return
	 **************************************************************************/
	public String getDurationDescription(boolean isMilliseconds) {
		String res = getDurationDescription();
		if (!isMilliseconds) {
			res = res.substring(0, res.lastIndexOf('.'));
		}
		return res;
	}
	
	/***************************************************************************
	 * Get the start of the time slice that holds this time, for slices of the
	 * given length counted from the base time.
	 * 
	 * @param sliceSize	slice length in milliseconds
	 * @return
	 **************************************************************************/
	public long getSliceTime(long sliceSize) {
		return m_time / sliceSize * sliceSize;
	}
	
	/***************************************************************************
	 * Get the time passed from this object creation time and new time (current).
	 * 
	 * @return
	 **************************************************************************/
	public long getPassedTime() {
		return System.currentTimeMillis() - m_time;
	}
	
	/***************************************************************************
	 * Get the day of the week of this time as string according to the default
	 * locale, e.g. Sunday, Monday, Tuesday, Wednesday, Thursday, Friday,
	 * Saturday.
	 * 
	 * @return
	 **************************************************************************/
	public String getWeekDayName() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(m_time);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		DateFormatSymbols symbols = new DateFormatSymbols();
		String allDaysArray[] = symbols.getWeekdays();
		return allDaysArray[dayOfWeek];
	}

	/***************************************************************************
	 * Get the tiemstamp (milliseconds from the base time).
	 * 
	 * @return
	 **************************************************************************/
	public long getTime() {
		return m_time;
	}
}
