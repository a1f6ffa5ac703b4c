/*
 * One configured schedule. It is parsed from a schedule element, and each handle call decides
 * whether to start a new thread running a fresh instance of the configured Runnable class. handle
 * returns the system time at which it should be checked next. It supports a fixed interval
 * measured from the last start, aligned slots (multiples of run-every plus an offset), a startup
 * delay, a cap on concurrent threads and a "common time" clock shifted by the I3Time offset. Times
 * are kept in the task's own clock and converted back to system time before being returned.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashSet;

import org.jdom.Element;

/**
 * A single scheduled task
 */

public class SchedulerTask {
	
	private String m_className;
	private String m_threadName;
	private int m_maxThreadsAmount;
	private long m_runEvery;//in milliseconds
	private long m_startupDelay;//in milliseconds - time to wait before running when starting
	private long m_alignOffset;//in milliseconds
	private boolean m_isLog;
	private boolean m_isAlignTime;
	private boolean m_isCommonTime;
	private long m_lastKnownCommonTimeOffset;
	
	/**
	 * Stored in the task's clock, which is system time plus the offset for common-time tasks.
	 * handle subtracts the offset before returning this value.
	 */
	private long m_nextTimeToRun;//based on the date last run,how much time passed and the number of threads active.
	/**
	 * Zero means never started for interval tasks. Aligned tasks start at their creation time, so
	 * their first slot is computed from that.
	 */
	private long m_lastTimeInvoked;
	private long m_createTime;
	
	private HashSet<Thread> m_threadsSet;
	/**
	 * Set when the thread cap blocked a run. It makes needCheck return true on every pass, so the
	 * cap is rechecked whenever the scheduler wakes, including when a finished thread notifies the
	 * monitor.
	 */
	private boolean m_maxThreadsRestricted;

	public SchedulerTask( Element data) throws PssInternalException {
		m_className = XMLUtility.getChildTextMandatory(data, "class-name");
		m_runEvery = XMLUtility.getChildTextMandatoryAsLong(data, "run-every");
		m_threadName = XMLUtility.getChildTextWithDefault(data, "thread-name",m_className);
		m_isLog = XMLUtility.getChildTextAsBooleanWithDefault(data, "log", false);
		m_isAlignTime = XMLUtility.getChildTextAsBooleanWithDefault(data, "align-time", false);
		m_isCommonTime = XMLUtility.getChildTextAsBooleanWithDefault(data, "use-common-time", false);
		m_startupDelay = XMLUtility.getChildTextMandatoryAsLongWithDefault(data, "startup-delay",0);
		m_alignOffset = XMLUtility.getChildTextMandatoryAsLongWithDefault(data, "align-offset",0);
		m_maxThreadsAmount = XMLUtility.getChildTextMandatoryAsIntWithDefault(data, "max-threads-amount",0);

		resetCounters();
		m_lastKnownCommonTimeOffset = I3Time.getOffsetMilliseconds();
		m_maxThreadsRestricted = false;

		// A cap of 0 means unlimited: threads are not tracked and they never notify the monitor.
		if (m_maxThreadsAmount == 0) {
			m_threadsSet = null;
		} else {
			m_threadsSet = new HashSet<Thread>();
		}
	}

	private void resetCounters(){
		if(m_isAlignTime){
			m_lastTimeInvoked=getCurrentTime();
		} else {
			m_lastTimeInvoked=0;
		}

		m_createTime = getCurrentTime();
		m_nextTimeToRun = 0;
	}
	
	private long getCurrentTime(){
		if(m_isCommonTime) {
			return System.currentTimeMillis()+m_lastKnownCommonTimeOffset;
		}
		return System.currentTimeMillis();
	}

	private void handleCommonTimeShift() {
		if(!m_isCommonTime) return;
		
		long offset = I3Time.getOffsetMilliseconds();
		if(offset==m_lastKnownCommonTimeOffset) return;
		
		// Example with run-every 60000: an offset jump of 90000 exceeds the interval and resets
		// the counters, so the task is treated as newly created. A jump of 30000 only updates the
		// stored offset.
		long diff = Math.abs(offset-m_lastKnownCommonTimeOffset);
		m_lastKnownCommonTimeOffset = offset;
		
		if(diff > m_runEvery) resetCounters();		
	}

	public long handle( Object monitor) throws PssInternalException {

		handleCommonTimeShift();
		
		if (!needCheck()) {
			debug("no check needed");
			// The offset is subtracted so the scheduler waits in system time.
			return m_isCommonTime ? m_nextTimeToRun - m_lastKnownCommonTimeOffset : m_nextTimeToRun;
		}

		if (isRunRequired()) {
			startTask(monitor );
		}
		
		long nextTime = m_nextTimeToRun;
		
		//if common time - we want to wait by system time so we need to minus the offset
		if(m_isCommonTime) {
			return nextTime - m_lastKnownCommonTimeOffset;
		} else {
			debug("waiting until "+new EnhancedTime(nextTime).getTimeForTextMessage( true));
			return nextTime;
		}
	}

	private boolean needCheck() {
		
		if (m_maxThreadsRestricted) {
			return true;
		}

		m_maxThreadsRestricted = false;

		if (getCurrentTime() >= m_nextTimeToRun) {
			return true;
		}

		return false;
	}

	private boolean isRunRequired() throws PssInternalException {

		if(isStartupDelayWaitRequired()){
			// The next check falls at the end of the delay. For example, a task created at T with
			// a delay of 30000 is checked at T+30000.
			m_nextTimeToRun = m_createTime+m_startupDelay;
			debug("startup delay");
			return false;
		}
		
		if (m_maxThreadsAmount != 0 && getCurrentThreadAmount() >= m_maxThreadsAmount) {

			m_maxThreadsRestricted = true;
			debug("threads too high - waiting");
			// Rechecks in one minute, or sooner if a tracked thread ends and wakes the scheduler.
			// The restricted flag forces that recheck whatever the stored time is.
			m_nextTimeToRun = getCurrentTime() + 1 * 60 * 1000;
			return false;
		}

		if (m_isAlignTime) {
			return isRunRequiredForAligned();
		}
		
		// The interval is measured from the last start, not the last finish. With
		// m_lastTimeInvoked at 0, the first check runs at once unless a startup delay applies.
		if (getCurrentTime() - m_lastTimeInvoked >= m_runEvery) {
			return true;
		}

		m_nextTimeToRun = m_lastTimeInvoked+m_runEvery;
		debug("not enough time passed - waiting");
		return false;
	}

	private boolean isStartupDelayWaitRequired(){
		
		if(m_lastTimeInvoked!=0) return false;
		if(m_startupDelay==0) return false;
		
		if( getCurrentTime()-m_createTime>m_startupDelay) return false;
		
		return true;
	}
	
	private boolean isRunRequiredForAligned() {

		// Floors the last start to a multiple of run-every and adds the offset. Example: run-every
		// 60000, offset 5000, last start 130000 gives 125000, so the next slot is 185000. At
		// 190000 the task runs and the stored next time becomes 245000.
		long previousTimeAligned = ( (m_lastTimeInvoked/m_runEvery)*m_runEvery)+m_alignOffset;
		m_nextTimeToRun = previousTimeAligned+m_runEvery;

		if (getCurrentTime() >= m_nextTimeToRun) {
			m_nextTimeToRun +=  m_runEvery;
			debug("aligned time pass - can run");
			return true;
		}

		debug("aligned time not reached yet");
		return false;
	}

	private Runnable getInstance() throws PssInternalException {
		Class<?> neededClass;
		try {
			// The class is loaded by name and a new instance is made through its no-argument
			// constructor on each start. The cast below requires the class to implement Runnable.
			neededClass = Class.forName(m_className);
		} catch (Throwable e) {
			throw new InfraException(e, "cannot get class " + m_className);
		}
		Object object;
		try {
			object = neededClass.newInstance();
		} catch (Throwable e) {
			throw new InfraException(e, "cannot make instance of class " + m_className);
		}

		return (Runnable) object;
	}

	private void startTask( Object monitor) throws PssInternalException {

		Runnable runnable = getInstance();

		// Unlimited tasks get no monitor, so their ending never wakes the scheduler.
		if(m_maxThreadsAmount==0) monitor = null;  //no need to report to anyone
		SchedulerThread task = new SchedulerThread( runnable, m_threadName, monitor);
		addThread(task);
		task.start();		
		// The start time is recorded after the thread starts. Interval and alignment checks both
		// use it.
		m_lastTimeInvoked = getCurrentTime();

		debug("scheduler started class");

		if (m_isLog) {
			SchedulerLogger.log(Level.INFO, "1001305",m_className+" (" + new Date() + ") ");
		}
	}

	private int getCurrentThreadAmount() throws PssInternalException {

		if (m_maxThreadsAmount == 0) {
			// Only valid when a cap is set; isRunRequired checks that before calling this method.
			throw new InfraException(null, "cannot counnt threads to non limited schedule");
		}
		removeNonActiveThreads();
		return m_threadsSet.size();
	}

	private void removeNonActiveThreads() throws PssInternalException {

		// Dead threads are collected first and removed afterwards, because removing them during
		// the loop over the set would throw ConcurrentModificationException.
		HashSet<Thread> temp = new HashSet<Thread>();

		for (Thread thread : m_threadsSet) {
			if (!thread.isAlive()) {
				temp.add(thread);
			}
		}

		for (Thread thread : temp) {
			m_threadsSet.remove(thread);
		}
	}

	private void addThread(Thread thread) throws PssInternalException {
		if (m_maxThreadsAmount > 0) {
			m_threadsSet.add(thread);
		}
	}

	private void debug(String msg){
		
		SchedulerLogger.debug("task: (" + m_className + ") " + msg);
	}

	public void printStatus( PrintStream out) {
		out.println("class (" + m_className+")");
		
		// Aligned tasks begin with a nonzero start time, so they never print "not invoked yet".
		if(m_lastTimeInvoked==0){
			out.println("not invoked yet");
		} else {
			out.println("last run ("+m_lastTimeInvoked+") nice("+new Date( m_lastTimeInvoked)+")");
			out.println("next run ("+m_nextTimeToRun+") nice("+new Date( m_nextTimeToRun) +")");
		}
		if(m_threadsSet!=null) out.println("running ("+m_threadsSet.size()+")");
		out.println();		
	}

	
}
