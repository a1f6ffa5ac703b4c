/*
 * Operations a caller needs on a task pool: start it, queue Runnables, wait for them to finish and
 * stop it within a time limit.
 */
package com.sydalia.shared.util.taskpools;

import com.sydalia.shared.exception.PssInternalException;

public interface TaskPoolInterface
{
	public void start() throws PssInternalException;
	
	public void setHandleThreadName(boolean handle) throws PssInternalException;
	
	public void stop(long timeoutMillisec);
	
	public void stopWhileRunning(long timeoutMillisec);
	
	public void addTask(Runnable task) throws PssInternalException;
	
	public void waitUntilAllComplete(boolean stopPool);
	
	
}
