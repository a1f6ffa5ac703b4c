/*
 * Tracks, per string key, when a message first appeared and how many times it has appeared, in one
 * static map shared by every subclass and instance and guarded by the class lock. isDuplicate
 * answers whether a key recurs within a timeout, while updateCallTime counts occurrences. Both
 * create the map lazily and purge old entries once every 401 calls.
 */
package com.sydalia.shared.logger;

import com.belderex.util.logging.Filter;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Basecalss for filter based on unique key and its occurance time(cycle period) from last
 * same occurance.
 */

abstract public class absDuplicateFilter implements Filter {

  static final int  DEFAULS_MAP_INIT_SIZE = 100;
  static final int  MAX_MAP_SIZE            = 10000;
  static final int  NUM_OF_MSGS_TILL_MAP_CLEAN = 400;
  static Hashtable<String, ErrorAppearances> errorsMap = null;
  /**
   * Counts down once per call; because the check is refresh-- == 0, the purge runs on the call
   * that finds 0, which is the 401st since the last reset, and then the counter goes back to 400.
   */
  static int        refresh = NUM_OF_MSGS_TILL_MAP_CLEAN;

	public absDuplicateFilter() {
	}

  protected void  cleanMsgMap(long currentTime) {
    errorsMap.values();
    ErrorAppearances errTmp;
    Object    obj;
    Enumeration<String> valueIterator =  errorsMap.keys();

    while (valueIterator.hasMoreElements()) {
      obj = valueIterator.nextElement();
      errTmp = errorsMap.get(obj);
      // Removes an entry once two hours (7200000 ms) have passed since its firstApp, whatever
      // timeout the callers use.
      if (errTmp.checkTimeOut(currentTime, 1000*60*60*2))
        errorsMap.remove(obj);
    }
  }
  protected boolean isDuplicate(String strKey, long time, long timeout) {
    synchronized (absDuplicateFilter.class) {
     if (errorsMap != null) {
        if (refresh-- == 0) {
          cleanMsgMap(time);
          refresh = NUM_OF_MSGS_TILL_MAP_CLEAN;
        }
     } else {
         errorsMap = new Hashtable<>(DEFAULS_MAP_INIT_SIZE);
     }

     ErrorAppearances errTmp = errorsMap.get(strKey);
     if (errTmp != null) {
        // A duplicate only within the timeout of the appearance that started the current cycle;
        // once timed out, a new cycle starts from this time.
        if (!errTmp.checkTimeOut(time,timeout))
           return true;
        // Restarting the cycle leaves numberOfApps unchanged.
        errTmp.firstApp = time;
        return false;
     }
     else
        addItem(strKey,time);

    return false;
    }
  }

  protected long updateCallTime(String strKey, long time, long timeout)
  {
    synchronized (absDuplicateFilter.class) {
    if (errorsMap != null) {
      if (refresh-- == 0) {
        cleanMsgMap(time);
        refresh = NUM_OF_MSGS_TILL_MAP_CLEAN;
      }
    } else {
      errorsMap = new Hashtable<>(DEFAULS_MAP_INIT_SIZE);
    }

    ErrorAppearances errTmp = errorsMap.get(strKey);
    if (errTmp != null) {
      errTmp.addAppearance();
      return errTmp.getAppearance();
    }
    else
      addItem(strKey,time);

    return 1;
    }
  }

  protected void addItem(String Key,long currentTime) {
    // Keys beyond the cap are not tracked, so for them isDuplicate keeps returning false and
    // updateCallTime keeps returning 1.
    if (errorsMap.size() <= MAX_MAP_SIZE)
        errorsMap.put(Key, new ErrorAppearances(currentTime));
}

  public class ErrorAppearances {
    public long  numberOfApps = 1;
    public long  firstApp;

    ErrorAppearances(long _firstApp) {
      firstApp = _firstApp;
    }
    void addAppearance() {
      numberOfApps++;
    }
    long  getAppearance() {
      return numberOfApps;
    }
    boolean  checkTimeOut(long currentTime,long timeOut) {
      // True once at least timeOut ms have passed: firstApp 1000, timeOut 500 and currentTime 1500
      // give 1000 <= 1000, so the entry has timed out.
      if (firstApp <= (currentTime - timeOut) )
         return true;
      else
         return false;
    }
  }
}
