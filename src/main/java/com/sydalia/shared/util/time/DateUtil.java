/*
 * Shifts java.sql.Timestamp values by calendar units and finds day, week and month boundaries.
 * Many methods read the fields of Timestamp.toString() at fixed character positions (yyyy-mm-dd
 * hh:mm:ss.f) and rebuild text for Timestamp.valueOf. Others use plain millisecond arithmetic or
 * Calendar field arithmetic in the JVM default zone. The multi-step helpers repeat single-step
 * ones, such as addDays over addOneDay and minusMonthsTimeStamp over minusOneMonthTimeStamp.
 * getStartOfDayInLocalTime and getEndOfDayInLocalTime take an offset and zone from I3TimeZone and
 * combine DecreaseOneDay, addOneDay, DecreaseMinutes and addSecs. Each method that returns a
 * Timestamp gives null for a null input, and the class holds no fields.
 */
package com.sydalia.shared.util.time;

import com.sydalia.shared.CommonTime.I3TimeZone;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Has only static methods and no fields.
 */
public class DateUtil
{

  /**
   * Being private, this constructor means no instance can be created outside the class.
   */
  private DateUtil()
  {
  }

  /**
   * Accepts any text Timestamp.valueOf can read, yyyy-[m]m-[d]d hh:mm:ss[.f...]. Other text throws
   * IllegalArgumentException, because nothing here catches it. The result is the toString() of
   * addOneMonthTimeStamp's value, so it ends in ".0" because that method zeroes the nanoseconds.
   */
  public static String addOneMonth(String addDate)
  {
    if (addDate == null)
      return null;

    return addOneMonthTimeStamp(Timestamp.valueOf(addDate)).toString();
  }

  /**
   * Add one month to the Timestamp.
   * If the date is the last day of its month, the result is the last day of the next month.
   *
   * @param addDateTimeStamp
   * @return the time one month later.
   */
  public static Timestamp addOneMonthTimeStamp(Timestamp addDateTimeStamp)
  {
    if (addDateTimeStamp == null)
      return null;

    // Timestamp.toString() pads every field to a fixed width, so year, month, day, hour, minute
    // and second sit at the character positions read below. The fractional seconds are not read.
    String addDate = addDateTimeStamp.toString();

    int mon        = Integer.parseInt(addDate.substring(5, 7));
    int year       = Integer.parseInt(addDate.substring(0, 4));
    int day        = Integer.parseInt(addDate.substring(8, 10));
    int hour       = Integer.parseInt(addDate.substring(11, 13));
    int minutes    = Integer.parseInt(addDate.substring(14, 16));
    int seconds    = Integer.parseInt(addDate.substring(17, 19));

    boolean maxDay = false;
    // getInstance() starts at the current instant in the JVM default zone. The six-field set()
    // below overwrites year through seconds but leaves the current milliseconds in place.
    Calendar c1    = Calendar.getInstance();
    c1.set(year, (mon - 1), day, hour, minutes, seconds);


    // The last-day test must look at the original month, before add() changes it. Example:
    // 2002-02-28 is day 28 of a 28-day month, so maxDay is true.
    if (c1.getActualMaximum(Calendar.DAY_OF_MONTH) == day)
      maxDay = true;

    // Calendar.add clamps the day to the new month's length, so 2002-01-30 becomes 2002-02-28. For
    // 2002-02-28 the day stays 28 in March, and the step below raises it to 31.
    c1.add(Calendar.MONTH, 1);

    if (maxDay)
      c1.set(Calendar.DATE, c1.getActualMaximum(Calendar.DAY_OF_MONTH));

    Timestamp t = new Timestamp(c1.getTime().getTime());
    // Clears the milliseconds carried over from getInstance(), so the result holds whole seconds
    // only.
    t.setNanos(0);
    return t;
  }

  /**
   * Moves the timestamp numYear years ahead, to the first day of its month at midnight.
   *
   * @param addDateTimeStamp
   * @param numYear
   * @return the new time, or null on failure.
   */
  public static Timestamp addYearsTimeStamp(Timestamp addDateTimeStamp,int numYear)
  {
    if (addDateTimeStamp == null)
      return null;

    try
    {
      String maxYearDate = "";
      String maxMonDate  = "";
      int maxIntMon      = 0;
      int maxIntYear     = 0;
      String addDate     = "";
  
      addDate     = addDateTimeStamp.toString();
      maxYearDate = addDate.substring(0,4);
      maxMonDate  = addDate.substring(5,7);
  
      maxIntMon = Integer.parseInt(maxMonDate);
      maxIntYear = Integer.parseInt(maxYearDate);   
  
      // Only the year and month of the input survive. With 2003-10-01 10:30:00.0 and numYear 2 the
      // result is 2005-10-01 00:00:00.0, and a negative numYear moves back.
      maxIntYear = maxIntYear + numYear; 
  
      // Pads the month to two digits, giving for example "2005-03-01".
      if (maxIntMon< 10)
      {
        addDate = maxIntYear + "-" + "0" + maxIntMon + "-" + "01";
      }
      else
      {
        addDate = maxIntYear + "-" + maxIntMon + "-" + "01";
      }
      addDate = addDate + " 00:00:00.0";
      addDateTimeStamp = Timestamp.valueOf(addDate);
      return addDateTimeStamp;
    }
    catch (Exception e)
    {
      // A parse failure anywhere above, including one in Timestamp.valueOf, makes the method
      // return null instead of throwing.
      return null;
    }    
  }

  
  /**
   * Minus one month to the string.
   *
   * @param minusDate
   * @return new time.
   */
  private static String minusOneMonth(String minusDate)
  {
    if (minusDate == null)
      return null;

    try
    {
      // Only year and month are read from the yyyy-mm-dd text; the day and the time are discarded.
      int momint  = Integer.parseInt(minusDate.substring(5, 7));
      int yeaint  = Integer.parseInt(minusDate.substring(0, 4));
      // January wraps to December of the year before, so 2004-01-15 gives "2003-12-01 00:00:00.0".
      if (momint == 1)
      {
        momint = 12;
        yeaint-- ;
      }
      else
      {
        momint-- ;
      }
  
      if (momint < 10)
      {
        minusDate = yeaint + "-" + "0" + momint + "-01";
      }
      else
      {
        minusDate = yeaint + "-" + momint + "-01";
      }
      // Every non-null result is the first of a month at midnight, whatever the input day was,
      // written in a form Timestamp.valueOf accepts.
      minusDate = minusDate + " " + "00:00:00.0";
      return minusDate;
    }
    catch (Exception e)
    {
      // Text that is too short, or not numeric at the month and year positions, returns null.
      return null;
    }
  }

  /**
   * Minus one month to the Timestamp.
   *
   * @param minusDateTimeStamp
   * @return new time.
   */
  private static Timestamp minusOneMonthTimeStamp(Timestamp minusDateTimeStamp)
  {
    if (minusDateTimeStamp == null)
      return null;


    // Goes through the string form, so the result is the first day of the previous month at
    // 00:00:00.0, and a null from that step is passed on as null.
    String newTime = minusOneMonth(minusDateTimeStamp.toString());
    if (newTime == null)
      return null;

    //storing the time into the format of time stamp...
    return Timestamp.valueOf(newTime);
  }


  /**
    * Minus number(int) month to the Timestamp.
    *
    * @param minusDateTimeStamp
    * @param numMonths how many months to minus
    * @return new time.
    */
  public static Timestamp minusMonthsTimeStamp(Timestamp minusDateTimeStamp,
      int numMonths)
  {
    if (minusDateTimeStamp == null)
      return null;

    // Each step lands on the first of a month at midnight, so 2004-10-31 01:00 with numMonths 2
    // gives 2004-09-01 and then 2004-08-01 00:00:00.0. A count of zero or less returns the input
    // unchanged. A null from any step stays null, because the next call returns null for it.
    for (int counter = 0; counter < numMonths; counter++)
    {
      minusDateTimeStamp = minusOneMonthTimeStamp(minusDateTimeStamp);
    }
    return minusDateTimeStamp;
  }

  /**
   * Finds the Monday of the Monday-to-Sunday week that holds t, in the JVM default zone, and sets
   * it to 00:00:00.0.
   */
  public static Timestamp getFirstDayOfWeekTimestamp(Timestamp t)
  {
    if(t == null)
      return null;

    Calendar c      = new GregorianCalendar();
    c.setFirstDayOfWeek(Calendar.MONDAY);
    c.getTimeZone();
    c.setTime(t);

    int firstDay    = Calendar.MONDAY;
    // Setting DAY_OF_WEEK resolves within the current Monday-based week. Thursday 2001-10-11 gives
    // Monday 2001-10-08, and Sunday 2001-10-14 also goes back to 2001-10-08 rather than forward.
    c.set(Calendar.DAY_OF_WEEK, firstDay);
    // The date fields are written out as text with a fixed midnight time, so the hour, minutes and
    // fraction of t are dropped.
    t               = Timestamp.valueOf(getTimestampFormat(c,"00:00:00.0"));
    return t;
  }

  /**
   * Builds yyyy-mm-dd followed by the given time text from the calendar's fields. Prefixing "0"
   * and keeping the last two characters pads month and day: MONTH 9 becomes "010" and then "10",
   * and DATE 8 becomes "08". The year is written as it is.
   */
  private static String getTimestampFormat(Calendar calendar, String time)
  {
    String calendarMonth = "0" + (calendar.get(Calendar.MONTH) + 1);
    calendarMonth        = calendarMonth.substring(calendarMonth.length()-2);
    String calendarDate  = "0" + calendar.get(Calendar.DATE);
    calendarDate         = calendarDate.substring(calendarDate.length()-2);

    String dateFormat    = calendar.get(Calendar.YEAR) + "-" +
                         calendarMonth + "-" +
                         calendarDate  + " " +
                         time;
    return dateFormat;
  }

  /**
   * Finds the Sunday that closes the Monday-based week holding t, at 23:59:59.0, in the JVM
   * default zone.
   */
  public static Timestamp getEndOfWeekTimestamp(Timestamp t)
  {
    if(t == null)
      return null;

    Calendar c      = new GregorianCalendar();
    c.setFirstDayOfWeek(Calendar.MONDAY);      
    c.setTime(t);
    // one past Saturday, resolved leniently to the Sunday closing the Monday-based week
    int endDay      = 8;

    t               = addWeek(t);
    // Example: Thursday 2001-10-11 resolves to Sunday 2001-10-14. A Sunday input such as
    // 2001-10-14 stays on that same day, since it ends its own week.
    c.set(Calendar.DAY_OF_WEEK, endDay);

    // Only the date is taken from the calendar, and the time text supplies 23:59:59.0.
    t               = Timestamp.valueOf(getTimestampFormat(c,"23:59:59.0") );
    return t;
  }

  /**
   * Decrease one day to the Timestamp.
   *
   * @param minusOneDay, the time to subtract one day from.
   * @return one date less than the Timestamp.
   */
  public static Timestamp DecreaseOneDay(Timestamp minusOneDay)
  {
    if (minusOneDay == null)
      return null;
    // Subtracts exactly 86,400,000 ms; the product 24*60*60*1000 fits in an int. Across a daylight
    // saving change, the local clock reading of the result differs by an hour from the input's.
    return new Timestamp(minusOneDay.getTime() - 24 * 60 * 60 *1000);
  }

  /**
   * Decrease number(int) day to the Timestamp.
   *
   * @param minusDays, the time to subtract the days from.
   * @param numOfDays the number of the day to decrease.
   * @return numOfDays days less than the Timestamp.
   */
  public static Timestamp DecreaseDays(Timestamp minusDays,int numOfDays)
  {
    if (minusDays == null)
      return null;
    Timestamp b = minusDays;
    // Repeats the 24-hour subtraction numOfDays times, so 3 days takes off 259,200,000 ms. A count
    // of zero or less returns the input unchanged.
    for(int i=0;i<numOfDays;i++)
      b = new Timestamp(b.getTime() - 24 * 60 * 60 *1000);
    return b;
  }

  /**
    * Decrease number(int) of minutes to the Timestamp.
    *
    * @param t, "minus number(int)" of minutes to t.
    * @return numOfMinutes minutes less than the Timestamp.
    */
  public static Timestamp DecreaseMinutes(Timestamp t,int numOfMinutes)
  {
    if (t == null)
      return null;
    Timestamp b = t;

    // The 1000L literal makes the product long, so large minute counts don't wrap around as int
    // arithmetic would. A negative count moves forward.
    b = new Timestamp(b.getTime() - 60 * 1000L * numOfMinutes);
    return b;
  }

  public static Timestamp DecreaseWeeks(Timestamp minusWeeks, int numberOfWeeks)
  {
    if (minusWeeks == null)
      return null;
    // Rebuilds the clock fields in a default-zone Calendar, as addOneMonthTimeStamp does. The week
    // step therefore keeps the same clock time, even across a daylight saving change.
    Calendar c1 = Calendar.getInstance();
    new I3TimeZone().getTimeZone();

    String addDate  = minusWeeks.toString();

    int mon         = Integer.parseInt(addDate.substring(5, 7));
    int year        = Integer.parseInt(addDate.substring(0, 4));
    int day         = Integer.parseInt(addDate.substring(8, 10));
    int hour        = Integer.parseInt(addDate.substring(11, 13));
    int minutes     = Integer.parseInt(addDate.substring(14, 16));
    int seconds     = Integer.parseInt(addDate.substring(17, 19));

    c1.set(year, (mon - 1), day, hour, minutes, seconds);

    // Example: 2003-10-27 00:00:00 with numberOfWeeks 2 gives 2003-10-13 00:00:00.0. A negative
    // count moves forward.
    c1.add(Calendar.WEEK_OF_YEAR, -numberOfWeeks);

    Timestamp t = new Timestamp(c1.getTime().getTime());
    // The milliseconds left over from the current time taken by getInstance() are removed here.
    t.setNanos(0);
    return t;
  }

  /**
   * Adds one week by the same field-parsing route as DecreaseWeeks and keeps the clock time:
   * 2001-10-14 13:00:00 gives 2001-10-21 13:00:00.0.
   */
  public static Timestamp addWeek(Timestamp addWeeks)
  {
    if (addWeeks == null)
      return null;

    Calendar c1 = Calendar.getInstance();
    new I3TimeZone().getTimeZone();

    String addDate  = addWeeks.toString();
    int mon         = Integer.parseInt(addDate.substring(5, 7));
    int year        = Integer.parseInt(addDate.substring(0, 4));
    int day         = Integer.parseInt(addDate.substring(8, 10));
    int hour        = Integer.parseInt(addDate.substring(11, 13));
    int minutes     = Integer.parseInt(addDate.substring(14, 16));
    int seconds     = Integer.parseInt(addDate.substring(17, 19));

    c1.set(year, (mon - 1), day, hour, minutes, seconds);

    c1.add(Calendar.WEEK_OF_YEAR, 1);

    Timestamp t = new Timestamp(c1.getTime().getTime());
    t.setNanos(0);
    return t;
  }

  public static Timestamp addWeeks(Timestamp t, int numOfWeeks)
  {
    // Chains addWeek numOfWeeks times, so each step keeps the clock time and drops sub-second
    // parts. A count of zero or less returns t unchanged, nanoseconds included.
    for (int i = 0; i < numOfWeeks; i++)
    {
      t = addWeek(t);
    }
    return t;
  }
  /**
    * Add number(int) Months to the Timestamp.
    *
    * @param t, time to add the months.
    * @return added months time.
    */
  public static Timestamp addMonths(Timestamp t, int numOfMonths)
  {
    // Each step applies the last-day rule to the previous step's result. So 2002-01-30 plus 2
    // gives 2002-02-28, which is clamped and now a last day, and then 2002-03-31. Likewise
    // 2002-02-28 plus 2 gives 2002-03-31 and then 2002-04-30. A count of zero or less returns t
    // unchanged.
    for (int i = 0; i < numOfMonths; i++)
    {
      t = addOneMonthTimeStamp(t);
    }
    return t;
  }

  
  public static Timestamp addDays(Timestamp t, int numberOfDays)
  {
    if (t == null)
      return null;

    Timestamp b = t;
    // Calls addOneDay once per day, so each step gets its own daylight saving check. A count of
    // zero or less returns t.
    for(int i=0; i<numberOfDays; i++)
    {
      b = addOneDay(b);
    }
    return b;
  }
  
  
  /**
   * Add one day to the Timestamp, compensating for a daylight saving change.
   *
   * @param t, the time to add one day to.
   * @return one date over than the Timestamp.
   */
  public static Timestamp addOneDay(Timestamp t)
  {
    if (t == null)
      return null;

    Timestamp b = t;

    // Daylight saving is judged in the JVM default zone here, not in I3TimeZone's zone.
    TimeZone tz = Calendar.getInstance().getTimeZone();

    // Looks 25 hours ahead. If daylight time ends before then, an extra hour is added, 25 in
    // total; if it starts, one hour is taken off, 23 in total. Either way the local clock time is
    // kept. Example: in a zone that moves clocks back one hour overnight, 01:00 on the day before
    // gives 01:00 the next day after 25 elapsed hours.
    if (tz.inDaylightTime(new Date(b.getTime())) &&
        !tz.inDaylightTime(new Date(b.getTime() + 25 * 60 * 60 * 1000)))
    {
      b = new Timestamp(b.getTime() + 60 * 60 * 1000);
    }
    else if (!tz.inDaylightTime(new Date(b.getTime())) &&
             tz.inDaylightTime(new Date(b.getTime() + 25 * 60 * 60 * 1000)))
    {
      b = new Timestamp(b.getTime() - 60 * 60 * 1000);
    }

    // With no change in the window, this is a plain 86,400,000 ms step.
    b = new Timestamp(b.getTime() + 24 * 60 * 60 *1000);
    return b;
  }

  
  /**
   * Get the First Day of beginning of month time.
   *
   * @param sysDateTimeStamp, Timestamp t.
   * @return first day of the month.
   */
  public static Timestamp getFirstDayOfMonthTimestamp(Timestamp sysDateTimeStamp)
  {
    if (sysDateTimeStamp == null)
      return null;

    try
    {
      String sysDateStr = "";

      sysDateStr = sysDateTimeStamp.toString();
      // Keeps "yyyy-mm-", the first eight characters, and sets day 01 at midnight: 2004-10-31
      // 01:00:00 gives 2004-10-01 00:00:00.0.
      sysDateStr = sysDateStr.substring(0,8);
      String firstDay ="01";
      sysDateStr = sysDateStr + firstDay + " 00:00:00.0";
      sysDateTimeStamp = Timestamp.valueOf(sysDateStr);

      return sysDateTimeStamp;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  
  /**
    * Get the Last Day of the month, at midnight.
    *
    * @param lastDayOfMonth, Timestamp t.
    * @return last day of the month.
    */
  public static Timestamp getLastDayOfMonthTimestamp(Timestamp lastDayOfMonth)
  {
    if (lastDayOfMonth == null)
      return null;

    try
    {
      String monNum = "";
      int monthNum  = 0;
      int yearNum   = 0;
      int dayOfMonth= 0;
  
      // The calendar uses the JVM default zone, which decides the month and year the instant falls
      // in.
      Calendar calendar = new GregorianCalendar();
      calendar.setTime(lastDayOfMonth);
      monthNum      = calendar.get(Calendar.MONTH) + 1;
      yearNum       = calendar.get(Calendar.YEAR);
      // getActualMaximum gives the month's real length. So 2002-02-28 05:00 yields 28, and any
      // date in February 2004 yields 29. The time becomes midnight, not the end of that day.
      dayOfMonth    = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
  
      if (monthNum < 10)
        monNum = "0" + monthNum;
      else
      {
        monNum = ""+monthNum;
        Integer monthIntNum = new Integer(monNum);
        monNum = monthIntNum.toString();
      }
      // The day is at least 28, so it always has two digits without padding.
      lastDayOfMonth = Timestamp.valueOf(yearNum+"-"+monNum+"-"+dayOfMonth+" 00:00:00.0");
      return lastDayOfMonth;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Set End of Date, 23:59:59.0. Only transfer the String into Timestamp.
   *
   * @param lastDate, Timestamp
   * @return lastDate
   */
  public static Timestamp setLastSec(Timestamp lastDate)
  {
    if (lastDate == null)
      return null;

    try
    {
      String lastDateStr = "";
      lastDateStr = lastDate.toString();
      // Keeps "yyyy-mm-dd" and appends the last whole second: 2003-10-01 10:30:00.0 gives
      // 2003-10-01 23:59:59.0.
      lastDateStr = lastDateStr.substring(0,10);
      lastDateStr = lastDateStr + " 23:59:59.0";
  
      lastDate = Timestamp.valueOf(lastDateStr);
      return lastDate;
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Set Start Second of the Date. 00:00:00.0
   * @param firstDate, Timestamp
   * @return
   */
  public static Timestamp setFirstSec(Timestamp firstDate)
  {
    if (firstDate == null)
    {
      return null;
    }
    try
    {
      String firstDateStr = "";
      firstDateStr = firstDate.toString();
      // Same truncation as setLastSec, but to midnight, with the fraction written as ".000".
      firstDateStr = firstDateStr.substring(0, 10);
      firstDateStr = firstDateStr + " 00:00:00.000";

      firstDate = Timestamp.valueOf(firstDateStr);
      return firstDate;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   * Set Minutes to a specfied time.
   * @param t, Timestamp
   * @param minutes, the text replacing everything after the hour
   * @return
   */
  public static Timestamp setMinutesTo(Timestamp t, String minutes)
  {
    if (t == null)
    {
      return null;
    }
    try
    {
      String firstDateStr = "";
      firstDateStr = t.toString();
      // Keeps "yyyy-mm-dd hh:", fourteen characters, and appends minutes as it is, so that text
      // must supply at least "mm:ss". For example, 2003-10-01 10:45:12 with "30:00" gives
      // 2003-10-01 10:30:00.0. Text that valueOf rejects makes the method return null.
      firstDateStr = firstDateStr.substring(0, 14);
      firstDateStr = firstDateStr + minutes;

      t = Timestamp.valueOf(firstDateStr);
      return t;
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
    * Set Start of the day. 00:00:00, seconds/minutes replaced with zero
    * @param t Timestamp
    * @return
    */
   public static Timestamp getStartOfDay(Timestamp t)
   {
     if (t == null)
     {
       return null;
     }
     try
     {
       String firstDateStr = "";
       firstDateStr = t.toString();
       // The first eleven characters include the space after the date. Timestamp.valueOf accepts a
       // time without a fraction, so the result is midnight of the same date.
       firstDateStr = firstDateStr.substring(0, 11);
       firstDateStr = firstDateStr + "00:00:00";
       t = Timestamp.valueOf(firstDateStr);
       return t;
     }
     catch (Exception e)
     {
       return null;
     }
   }
   
   /**
    * Add certain hours to Time Stamp
    * @param firstDate
    * @param numHours
    * @return
    */
   public static Timestamp addHours(Timestamp firstDate,int numHours)
   {
     if(firstDate == null)
     return null;

     // numHours*1000L is computed in long, so the hour count cannot overflow int. Negative hours
     // move back.
     Timestamp b = new Timestamp(firstDate.getTime()
                                + numHours*1000L*60*60 );
     return b;
   }

   public static Timestamp addMinutes(Timestamp firstDate,int numMinutes)
   {
     if(firstDate == null)
     return null;

     // Uses the same long arithmetic as addHours, at minute scale.
     Timestamp b = new Timestamp(firstDate.getTime()
                                + numMinutes*1000L*60 );
     return b;
   }


   public static Timestamp addSecs(Timestamp firstDate,int numSecs)
   {
     if(firstDate == null)
     return null;

     // Negative seconds move back; getEndOfDayInLocalTime uses addSecs(..., -1) to step one second
     // before a boundary.
     Timestamp b = new Timestamp(firstDate.getTime()
                                + numSecs*1000L);
     return b;
   }

   
  /**
    * Adds one hour
    * @param firstDate
    * @return
    */
   public static Timestamp addHour(Timestamp firstDate)
   {
     if (firstDate == null)
     {
       return null;
     }

     // Delegates to addHours with 1, an exact 3,600,000 ms step regardless of daylight saving.
     return addHours(firstDate, 1);
   }
   
   /**
    * Minus certain hours to Time Stamp
    * @param firstDate
    * @param numHours
    * @return
    */
   public static Timestamp minusHours(Timestamp firstDate, int numHours)
   {
     if (firstDate == null)
     {
       return null;
     }
     // The 1000L factor keeps the product in long, and a negative count moves forward.
     return new Timestamp(firstDate.getTime() - 60 * 1000L * 60 * numHours);
   }

   
   /*
    * This function is used to find Start of day according to local time.For eg, 
    * if date is 1Jan2004 and time zone is EST, local start of day is 1Jan2004 05:00:00
    */
   public static Timestamp getStartOfDayInLocalTime(Timestamp day)
   {
     if(day == null)
       return null;
     try
     {
       String firstDateStr = "";
       firstDateStr = day.toString();
       
       // getOffset returns hours as a float, which may be fractional. hours keeps the whole part
       // and minutes the fraction in minutes, both with the offset's sign. For -3.5, hours is -3
       // and minutes is -30.
       float hourDiff = new I3TimeZone().getOffset(new Date(day.getTime()));
       int hours = (int)hourDiff;
       int minutes = (int)( (hourDiff-(int)hourDiff)*60.0);
       String startHour = "00";
       int startMinutes = 0;
       // For a positive offset, local midnight falls at 24 minus the offset, on the previous date
       // of the timestamp's own clock. With +5.5, startHour is "19" and startMinutes is 19*60-30 =
       // 1110, which is 18:30.
       if(hourDiff>0){
         startHour =  String.valueOf(24-hours);
         startMinutes =  (24-hours)*60- minutes;  
       }
       else{
         // For a zero or negative offset, local midnight falls on the same date at minus the
         // offset. With -5 this gives "05" and 300 minutes; with -3.5 it gives "03" and 180+30 =
         // 210 minutes, which is 03:30.
         startHour =  "0" + String.valueOf(0-hours);
        startMinutes =  (-hours)*60 - minutes; 
       }
       
       // Minutes since the timestamp's own midnight, read from the hh and mm text positions.
       int minutesFromStartDay = Integer.valueOf(firstDateStr.substring(11,13)).intValue()*60 + 
       Integer.valueOf(firstDateStr.substring(14,16)).intValue();
       
       // A time before the local start belongs to the previous local day, so its date is taken
       // from one day earlier. With -5, 2004-01-01 03:00 (180 < 300) uses 2003-12-31.
       if(minutesFromStartDay < startMinutes)
         firstDateStr = DecreaseOneDay(day).toString();
         
       firstDateStr = firstDateStr.substring(0,11);
       firstDateStr = firstDateStr +  startHour + ":00" + ":00" + ".000";
       
       // Subtracting minutes applies the fractional part of the offset. With +5.5, 19:00 becomes
       // 18:30; with -3.5, subtracting -30 turns 03:00 into 03:30.
       day = DecreaseMinutes(Timestamp.valueOf(firstDateStr), minutes);
       day.setNanos(0);
     
       return day;
     }
     catch(Exception e)
     {
       // Any exception, such as a string that cannot be parsed, yields null.
       return null;
     }
   }
   
   /**
    * Returns the last second of the local day holding day, on the timestamp's own clock, one
    * second before the next local midnight. Unlike the start method it has no try block, so a
    * parse failure is thrown to the caller.
    */
   public static Timestamp getEndOfDayInLocalTime(Timestamp day)
   {
     if(day == null)
       return null;
     String lastDateStr = "";
     lastDateStr = day.toString();

     // Splits the offset as getStartOfDayInLocalTime does, into whole hours and leftover minutes
     // with the same sign.
     float hourDiff = new I3TimeZone().getOffset(new Date(day.getTime()));
     int hours = (int)hourDiff;
     int minutes = (int)( (hourDiff-(int)hourDiff)*60.0);
     
     TimeZone tz = new I3TimeZone().getTimeZone();
     
     String endHour = "00";

     
     // If a daylight saving change in I3TimeZone's zone falls within the next 24 hours, the next
     // local midnight uses the new offset, so hours moves by one. Entering daylight time adds one
     // (-5 becomes -4); leaving it takes one away.
     if (!tz.inDaylightTime(new Date(day.getTime())) &&
                 tz.inDaylightTime(new Date(day.getTime() + 24 * 60 * 60 * 1000)))
     {
        hours = hours + 1;
     }
     else if (tz.inDaylightTime(new Date(day.getTime())) &&                       //If day is in daylight, and next day
                 !tz.inDaylightTime(new Date(day.getTime() + 24 * 60 * 60 * 1000)))//is not
     {          
        hours = hours - 1;
     }
     
     int endMinutes = 0;
     // For a positive count, endHour is 24 minus it, modulo 24, while endMinutes is computed from
     // the unadjusted hourDiff. With +2 and no change, these are "22" and 1320.
     if(hours>0){
       endHour =  String.valueOf((24-hours)%24);
       if(hours==0)
         endMinutes =  - minutes;
       else
       endMinutes =  (24-(int)hourDiff)*60 - minutes;
     }
     else if(hours<0){
      // For a negative count, endHour is its negation with a leading zero, so -5 gives "05", and
      // endMinutes is 300.
      endHour =  "0" + String.valueOf(-hours);
      endMinutes =  -(int)hourDiff*60 + minutes;  
     }
     else{
      // With a zero count, endMinutes stays 0, so every input takes the next date below.
      endHour = "00";
     }
     
     
     int minutesFromStartDay = Integer.valueOf(lastDateStr.substring(11,13)).intValue()*60 + 
     Integer.valueOf(lastDateStr.substring(14,16)).intValue();
     
     // At or after endMinutes, the local day ends on the following date. With -5, 2004-01-01 10:00
     // (600 >= 300) gives 2004-01-02 04:59:59.0. An input of 03:00 (180 < 300) stays on 2004-01-01
     // and gives 04:59:59.0.
     if(minutesFromStartDay >= endMinutes)
       lastDateStr = addOneDay(day).toString();

     lastDateStr = lastDateStr.substring(0,11);

     lastDateStr =  lastDateStr + endHour + ":00" + ":00" + ".000";
     
     // The boundary is built at endHour, moved back by the fractional minutes, then made one
     // second earlier. With +2 and 2004-01-01 10:00, the result is 2004-01-01 21:59:59.0.
     day = addSecs(DecreaseMinutes(Timestamp.valueOf(lastDateStr),minutes), -1);
     day.setNanos(0);
     return day;
   }
   
   /**
    * This fn. gets the last sec of the last day of the month before t.
    * @param t
    * @return lastDay Time Stamp
    */
   public static Timestamp lastEndTime(Timestamp t)
   {
       // Chains three steps. 2004-10-31 01:00 becomes 2004-10-01 00:00:00.0, then 24 hours earlier
       // 2004-09-30 00:00:00.0 when no clock change lies between, then 2004-09-30 23:59:59.0. A
       // null input passes through each step as null.
       Timestamp ceil = getFirstDayOfMonthTimestamp(t);
       ceil = DecreaseDays(ceil, 1);
       ceil  = setEnd(ceil);
       return ceil;
   }
   
   
   /**
    * Gives the same result as setLastSec and takes on its null handling and truncation.
    */
   public static Timestamp setEnd(Timestamp date)
   {
       return setLastSec(date);
   }

   
 
  /**
   * Prints sample results to standard output using the JVM default zone and the i3 FocalPoint's zone (I3TimeZone);
   * nothing is checked. The last loop prints 800 days from 2010-01-01 with the hour of each, so a
   * daylight saving change that moves the hour shows up.
   */
  public static void main(String args[])throws Exception
  {
     // The first block steps forward from 2003-10-01 10:30 through three local days, printing each
     // day's local start and end.
     Timestamp t = Timestamp.valueOf("2003-10-01 10:30:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
    
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t)); 
    
     // Moves to the local start of day and then adds one day with addDays, so each round begins
     // one day later.
     t = addDays(getStartOfDayInLocalTime(t),1);
     System.out.println("t:" + t);
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     
     t = addDays(getStartOfDayInLocalTime(t),1);
     System.out.println("t:" + t);
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     
     
     t = addDays(getStartOfDayInLocalTime(t),1);
     System.out.println("t:" + t);
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     
     // Adds a day without first moving to the local start, then prints the result of most public
     // helpers on that time.
     t = addDays(t,1);
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("minus 1 sec: " + addSecs(t, -1));
     
     System.out.println("minus 15 minutes: " + DecreaseMinutes(t, 15));
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     // Each block below runs the same sequence of calls on a new starting time, including month
     // ends, a year end and several Sundays.
     System.out.println("");
     t = Timestamp.valueOf("2001-10-11 00:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     t = Timestamp.valueOf("2004-10-31 01:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     
     System.out.println("");
     t = Timestamp.valueOf("2004-10-31 00:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     
     System.out.println("");
     t = Timestamp.valueOf("2004-10-03 00:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     
     System.out.println("");
     t = Timestamp.valueOf("2004-10-30 01:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     
     System.out.println("");
     t = Timestamp.valueOf("2004-10-31 00:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
  
     System.out.println("");
     t = Timestamp.valueOf("2001-10-14 13:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     t = Timestamp.valueOf("2001-10-31 04:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     t = Timestamp.valueOf("2001-09-16 23:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     t = Timestamp.valueOf("2001-12-31 05:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     t = Timestamp.valueOf("2002-02-28 05:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     
     System.out.println("");
     t = Timestamp.valueOf("2002-02-28 23:59:59.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     
     System.out.println("");
     t = Timestamp.valueOf("2003-04-06 23:59:59.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     t = Timestamp.valueOf("2003-10-26 23:59:59.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     t = Timestamp.valueOf("2003-10-27 00:00:00.0");
     System.out.println("ORIGINAL DATE: " + t.toString());
     
     System.out.println("first day of the week: " + getFirstDayOfWeekTimestamp(t));
     System.out.println("last day of the week: " + getEndOfWeekTimestamp(t));
     System.out.println("first day of the month: " + getFirstDayOfMonthTimestamp(t));
     System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
     System.out.println("start of day local: " + getStartOfDayInLocalTime(t));
     System.out.println("add one day: " + addDays(t,1));
     System.out.println("add 3 hours: " + addHours(t,3));
     System.out.println("add 2 months: " + addMonths(t, 2));
     System.out.println("last day of month: " + getLastDayOfMonthTimestamp(t));
     System.out.println("minus 3 hours: " + minusHours(t,3));
     System.out.println("add week: " + addWeek(t));
     System.out.println("add 2 weeks: " + addWeeks(t,2));
     System.out.println("add 11 seconds: " + addSecs(t,11));
     System.out.println("add 2 years: " + addYearsTimeStamp(t, 2));
     System.out.println("minus one month: " + minusOneMonthTimeStamp(t));
     
     System.out.println("");
     // Both start at epoch 0 and are filled in place by getDSTDates, which writes through setTime.
     Timestamp endCheckTime = new Timestamp(0);
     Timestamp startCheckTime = new Timestamp(0);
     getDSTDates(startCheckTime, endCheckTime);

     System.out.println(new I3TimeZone().getTimeZone().getID() + " DAYLIGHT SAVING TEST");
     // endCheckTime, the time found before leaving daylight time, is tested as the move from DST,
     // and startCheckTime as the move to it.
     testStartAndEndOfDay(endCheckTime, startCheckTime);
    
     Calendar cal = Calendar.getInstance();
     t = Timestamp.valueOf("2010-01-01 00:00:00.0");
     for(int i=0;i < 800; i++){
        t = addDays(t, 1);
        cal.setTime(t);
        System.out.println(t + " " + cal.get(Calendar.HOUR_OF_DAY));
     }
  }
   
  /**
   * Starting 2005-01-01 in the i3 FocalPoint's zone (I3TimeZone), this steps a day at a time to the first day
   * followed within 24 hours by daylight time, which goes into startCheckTime. It then continues
   * to the first daylight day followed by standard time, which goes into endCheckTime one hour
   * back. Both arguments are changed in place through setTime. If January 1 is already in daylight
   * time, startCheckTime is left at that date and endCheckTime is not touched.
   */
  private static void getDSTDates(Timestamp startCheckTime, Timestamp endCheckTime)
  {
    TimeZone tz = new I3TimeZone().getTimeZone();
    // The calendar is built at midnight of 2005-01-01 in the JVM default zone. setTimeZone keeps
    // that instant and changes only how later fields, such as YEAR in the loop test, are computed.
    GregorianCalendar gc = new GregorianCalendar(2005, Calendar.JANUARY, 1);
    gc.setTimeZone(tz);
    startCheckTime.setTime(gc.getTime().getTime());
    // Stops once gc reaches 2006. If no change into daylight time was found, startCheckTime ends
    // at the first step into 2006 and endCheckTime keeps the value it held before.
    while(gc.get(Calendar.YEAR) <= 2005)
      {
        if(!tz.inDaylightTime(new Date(startCheckTime.getTime()))) {
          if(tz.inDaylightTime(new Date(startCheckTime.getTime() + 24*60*60*1000))) { //Candidate to move to DST
            // The search for the return to standard time starts one day after the last
            // standard-time day, from gc's advanced position.
            gc.add(Calendar.HOUR, 24);
            endCheckTime.setTime(gc.getTime().getTime());
            while(true) {
              if(tz.inDaylightTime(new Date(endCheckTime.getTime()))) {
                if(!tz.inDaylightTime(new Date(endCheckTime.getTime() + 24*60*60*1000))) { //Candidate to move from DST
                  // Stores one hour before the instant of the last daylight day, the one whose
                  // next 24 hours reach standard time.
                  gc.add(Calendar.HOUR, -1);
                  endCheckTime.setTime(gc.getTime().getTime());
                  return;
                }
                else {
                  gc.add(Calendar.HOUR, 24);
                  endCheckTime.setTime(gc.getTime().getTime());
                  continue;
                }
              }
              else {
                /*
                 * Left DST without finding the move back, so exit
                 */
                return;     
              }
            }
          }
          else {
            // Still in standard time with no change ahead, so startCheckTime moves a day forward
            // and the test repeats.
            gc.add(Calendar.HOUR, 24);
            startCheckTime.setTime(gc.getTime().getTime());
            continue;
          }
        }
        else {
          /*
           * Already in DST, so exit
           */
          return;
        }        

      }

  }

/**
 * Prints the local start and end of day for t and for the next three days. Each time it moves to
 * the local start before stepping with addOneDay, so a daylight change near t shows up in the
 * printed boundaries. A null t throws at toString().
 */
private static void testStartandEndOfDay(Timestamp t)
{
  System.out.println("ORIGINAL DATE: " + t.toString());
  t= getStartOfDayInLocalTime(t);
  System.out.println("start of day local: " + t);
  System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
  t = addOneDay(t);
  System.out.println("adding day " + t.toString());
  t= getStartOfDayInLocalTime(t);
  System.out.println("start of day local: " + t);
  System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
  t = addOneDay(t);
  System.out.println("adding day " + t.toString());
  t= getStartOfDayInLocalTime(t);
  System.out.println("start of day local: " + t);
  System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
  t = addOneDay(t);
  System.out.println("adding day " + t.toString());
  t= getStartOfDayInLocalTime(t);
  System.out.println("start of day local: " + t);
  System.out.println("end of day local: " + getEndOfDayInLocalTime(t));
}

/**
 * Runs testStartandEndOfDay first on fromDST, then on toDST.
 */
private static void testStartAndEndOfDay(Timestamp fromDST, Timestamp toDST)
{
  System.out.println("Testing move from DST:");
  testStartandEndOfDay(fromDST);
  System.out.println("Testing move to DST:");
  testStartandEndOfDay(toDST);
}

}
