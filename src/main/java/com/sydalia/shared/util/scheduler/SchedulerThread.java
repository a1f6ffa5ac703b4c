/*
 * Thread that runs one task's Runnable and logs any Exception it throws. Afterwards, if it was
 * given a monitor, it wakes every thread waiting on that monitor so the scheduler loop rechecks
 * thread-limited tasks.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.logger.Level;

public class SchedulerThread extends Thread{

	Runnable m_runnable;
	Object m_monitor;
	
	public SchedulerThread(Runnable runnable, String name, Object monitor){
		super(name);
		m_runnable = runnable;
		m_monitor = monitor;
	}
	
	 public void run() {
		 runIt();		 
		 // Runs even after a caught Exception. An Error escapes runIt, however, and skips the
		 // notification.
		 notifyEnd();
	}
	 
	 private void runIt(){
		 try{
			 m_runnable.run();
		 } catch(Exception e){
			 SchedulerLogger.log(e, Level.SEVERE, "1001300");
		 }
	 }
	 
	 private void notifyEnd(){
		 
		 if(m_monitor==null) return;
		 
		 synchronized (m_monitor) {
			 m_monitor.notifyAll();		
		}
	 }
}
