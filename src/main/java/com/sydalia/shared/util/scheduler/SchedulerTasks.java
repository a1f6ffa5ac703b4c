/*
 * Builds one SchedulerTask from each "schedule" child of the configuration, in document order. A
 * schedule whose parsing throws is logged as a warning and skipped, so the list holds only the
 * tasks that parsed.
 */
package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class SchedulerTasks {

	LinkedList<SchedulerTask> tasks = new LinkedList<SchedulerTask>();	
	
	public SchedulerTasks( Element config) throws PssInternalException {
		createTasks(config);
	}
	
	@SuppressWarnings("rawtypes")
	private void createTasks( Element config) throws PssInternalException{
		
		Iterator schedules = config.getChildren("schedule").iterator();

		while (schedules.hasNext()) {

			Element schedule = (Element) schedules.next();

			try {
				SchedulerTask data = new SchedulerTask(schedule);
				
				tasks.add( data);
			} catch (Exception e) {
				SchedulerLogger.log(e, Level.WARNING, "1001304");
			}
		}
	}
	
	public int getSize(){
		return tasks.size();
	}
	
	/**
	 * Returns the live list, not a copy. Scheduler iterates it on its own thread, and printStatus
	 * reads it from the reporting call.
	 */
	public List<SchedulerTask> getList() {
		return tasks;
	}		
}
