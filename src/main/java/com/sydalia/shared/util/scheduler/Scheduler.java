/*
 * Runs the scheduled tasks of one product on a dedicated thread. The constructor registers the
 * instance with Schedulers. When started, it reads the product's schedule configuration from the
 * registry, retrying on failure, and builds SchedulerTasks. It then loops: each task's handle is
 * called, the earliest next-run time is kept, and the thread waits on a shared monitor until that
 * time or until a finishing task thread notifies it. The loop ends once setStopRunning(true) has
 * been called and the current wait is over.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.PrintStream;

import org.jdom.Element;

public class Scheduler extends Thread {

	private String m_productCode = null;
	private long m_nextRun;

	public Scheduler(String productCode, boolean daemon) {
		m_productCode = productCode;
		
		// Registration happens in the constructor, before the thread is started.
		Schedulers.add( this);

		this.setDaemon(daemon);

	}

	@Override
	public void run(){
		try{
			doWork();
		} catch (Throwable e) {
			// Any throwable from doWork is logged here and ends the thread. This includes running
			// out of configuration retries.
			SchedulerLogger.log(e, Level.SEVERE, "1001301");
		}
	}

	/**
	 * Scheduler loop
	 */
	
	private Object threadsMonitor = new Object();
	private SchedulerTasks m_tasks = null;
	private volatile boolean m_stopRunning = false;
	
	private void doWork() throws PssInternalException {
		
		setName( "scheduler_"+m_productCode);
		
		String path = "/registry/products/infrastructure/scheduler/products/"+m_productCode;
		Element config = getConfiguration( path);

		m_tasks = new SchedulerTasks( config);

		// With no valid schedules the thread returns at once and never loops.
		if (m_tasks.getSize() == 0) {
			SchedulerLogger.log(Level.INFO, "1001302");
			return;
		}

		while (m_stopRunning == false) {
			setName( "scheduler_"+m_productCode);
			try {
				runTasks(m_tasks);
			} catch (InfraException e) {
				SchedulerLogger.log(e, Level.SEVERE, "1001300");
			} catch (Throwable e) {
				System.err.println("\n\nThrowable in scheduler\n");
				e.printStackTrace();
			}
			try {
				// Failures while waiting are swallowed so the loop goes straight to its next pass.
				waitForNextRun();
			} catch (Throwable e) {
			}
		}
		
	}

	private Element getConfiguration( String registryPath) throws PssInternalException{
		Throwable t = null;
		Element connfigutaion = null;

		// Up to 10 attempts with a 2000 ms sleep after each failure, which is about 20 seconds in
		// total. After that the last error is attached as the cause.
		for(int i = 0; i< 10; i++){
			try {
				connfigutaion =  QuickRegistry.getTree(registryPath,"./infra/scheduler/"+m_productCode+".xml");
				return connfigutaion;
			} catch (PssInternalException e) {
				t = e;
				SchedulerLogger.log(e, Level.FINE, "1001301");
				EnhancedTime.sleep(2000);
				continue;
			}
		}
		throw new PssInternalException( "Unable to read scheduler configuration from registry",t);
	}

	
	/**
	 * Actual run
	 */
	
	private void runTasks(SchedulerTasks scheduled) throws PssInternalException {
		
		SchedulerLogger.debug("starting runTasks");
		// Caps the wait at 10 minutes. For example, if every task is next due in 30 minutes, the
		// loop still wakes after 10 minutes and calls handle again.
		m_nextRun = System.currentTimeMillis() + 10 * 60 * 1000;
		for (SchedulerTask task : scheduled.getList()) {
		
			try {
				long taskNextRun = task.handle( threadsMonitor);
				if(taskNextRun < m_nextRun){
					m_nextRun = taskNextRun;
				}
			} catch (Exception e) {
				SchedulerLogger.debug("error in scheduler");
				SchedulerLogger.log( e,Level.SEVERE, "1001303");
			}
		}

	}

	private void waitForNextRun(){
		
		
		long timeToWait = m_nextRun-System.currentTimeMillis();
		// When the earliest time has already passed, no wait happens and the loop runs the tasks
		// again at once.
		if(timeToWait>0){
			doWaiting( timeToWait);
		}		
	}

	private void doWaiting( long timeToWait) {
		synchronized (threadsMonitor) {
			try {
				SchedulerLogger.debug("waiting " + timeToWait);
				threadsMonitor.wait( timeToWait);
			} catch (InterruptedException e) {
				//ignore
			}
		}
		
	}

	public void printStatus( PrintStream out){
		
		out.println("tasks list");
		
		 // m_tasks is set only after run has loaded the configuration.
		 for (SchedulerTask task : m_tasks.getList()) {
				task.printStatus(out);
		}
	}


	/**
	 * The volatile flag is read at the top of each loop pass, so a stop takes effect after the
	 * current run and wait finish.
	 */
	public void setStopRunning(boolean stopRunnung) {
		m_stopRunning = stopRunnung;
	}


}
