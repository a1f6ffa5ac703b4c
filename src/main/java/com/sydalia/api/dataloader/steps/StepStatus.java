/*
 * Holds a step's outcome message. Only the two shared constants count as success, compared by
 * identity, so any newly built status is a failure.
 */
package com.sydalia.api.dataloader.steps;

public class StepStatus
{
	public static final StepStatus OK = new StepStatus("ok");
	public static final StepStatus OK_WITH_DEBUG = new StepStatus("ok-with-debug");
	
	//this status attributes
	String msg = null;
	
	public StepStatus(String aMessage)
	{
		msg = aMessage;
	}
	
	public String getMessage()
	{
		return msg;
	}
	
	public boolean isOK()
	{
		if(this == OK || this == OK_WITH_DEBUG)
		{
			return true;
		}
		return false;
	}

	public boolean isDebug()
	{
		if(this == OK_WITH_DEBUG)
		{
			return true;
		}
		return false;
	}
}
