/*
 * Accumulates wall-clock service time for one named class over start and end calls, and reports
 * the total, the average and the started versus finished counts. A changed flag can be cleared by
 * callers once they have read the figures.
 */
package com.sydalia.api.dataloader.utilities;

public class TimeDebugHolder {
	private long totalService;
	private long startTime;
	private long executions;
	private long finishedExecutions;
	private String className;
	/**
	 * Starts true so that the first check reports the holder.
	 */
	private boolean changed = true;

	public TimeDebugHolder(String classNameIn) {
		className=classNameIn;
		startTime = 0;
		totalService = 0;
		executions = 0;
		finishedExecutions = 0;
	}
	public void setServiceStart() {
		startTime = System.currentTimeMillis();
		executions++;
		changed = true;
	}
	public void setServiceEnd() {
		// Uses the most recent start time, so overlapping start calls measure only from the last
		// one.
		totalService += (System.currentTimeMillis()-startTime);
		finishedExecutions++;
		changed = true;
	}
	public long getServiceTime() {
		return totalService;
	}
	public double getAverageServiceTime() {
		if (finishedExecutions == 0)
			return 0;
		double average = totalService;
		// For example, 900 ms over 3 finished executions gives 300.0.
		return average/finishedExecutions;
	}
	public long getExecutions() {
		return executions;
	}
	public long getUnfinishedExecutions() {
		return executions-finishedExecutions;
	}
	public boolean isChanged() {
		return changed;
	}
	public void setChanged(boolean val) {
		changed = val;
	}
	public String toString() {
		return className+" average service time: "+getAverageServiceTime()+
		" executions: "+getExecutions()+
		" unfinished executions: "+getUnfinishedExecutions()+
		" overall service time: "+getServiceTime();
	}
}
