package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.topic.LoopDebugTopicInterface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.dataloader.utilities.TimeDebugHolder;
import com.sydalia.api.sharedutil.utilities.Logger;

/**
 * Times the work of a named part (service time per execution) and reports it on the loop debug
 * topic when it changed since the last report.
 */
public abstract class AbstractStatistics implements LoopDebugTopicInterface
{
	protected transient TimeDebugHolder debugHolder = null;

	public void init(String name)
	{
		debugHolder = new TimeDebugHolder(name);
	}

	public void startDebugHolder()
	{
		if (debugHolder != null)
			debugHolder.setServiceStart();
	}

	public void stopDebugHolder()
	{
		if (debugHolder != null)
			debugHolder.setServiceEnd();
	}

	public boolean isChanged()
	{
		return debugHolder != null && debugHolder.isChanged();
	}

	/**
	 * @return the timing summary, or null before init.
	 */
	public String getDebugData()
	{
		if (debugHolder == null)
			return null;
		return debugHolder.toString();
	}

	public void doLoopDebug(Object obj) throws TopicException
	{
		if (isChanged())
		{
			Logger.trace(LoggerContextInterface.DL_STATISTICS, Logger.FINE, getDebugData());
			debugHolder.setChanged(false);
		}
	}
}
