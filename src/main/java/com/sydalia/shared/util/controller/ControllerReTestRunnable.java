/*
 * Wraps one Controller.reTest call as a Runnable. The task name and parameters are fixed at
 * construction and passed unchanged each time run is called.
 */
package com.sydalia.shared.util.controller;

import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * Runs Controller.reTest for one task in its own thread.
 */
public class ControllerReTestRunnable implements Runnable
{
	private String m_taskName;
	private TaskParameters m_taskParameters;

	public ControllerReTestRunnable(String taskName, TaskParameters taskParameters)
	{
		m_taskName = taskName;
		m_taskParameters = taskParameters;
	}

	public void run()
	{
		// The controller singleton is looked up when run executes, not at construction.
		Controller.getInstance().reTest(m_taskName, m_taskParameters);
	}
}
