/*
 * Handler keyed "TimestampTopicInterface". It forwards the activation parameter to each
 * subscriber's doWakeup and discards the boolean result, so a false return does not stop the
 * round.
 */
package com.sydalia.api.dataloader.topic;

/**
 * Wakes each subscriber with the time TopicMgr.activateTimestampTopic passes.
 */
public class TimestampTopicHandler extends TopicHandler
{
	public String getTopic()
	{
		return "TimestampTopicInterface";
	}

	protected void doFunc(TopicInterface ti, Object obj) throws TopicException
	{
		((TimestampTopicInterface) ti).doWakeup(obj);
	}

	public void subscribe(TopicInterface ti)
	{
		if (ti instanceof TimestampTopicInterface)
			super.doSub(ti);
	}
}
