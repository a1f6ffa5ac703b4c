/*
 * Handler filed under "InstanceConfTopicInterface". Activating it calls doUpdateConf on each
 * subscriber and ignores the parameter, and subscribe silently skips objects without that
 * interface.
 */
package com.sydalia.api.dataloader.topic;

/**
 * Tells each subscriber that the instances configuration changed.
 */
public class InstanceConfTopicHandler extends TopicHandler
{
	public String getTopic()
	{
		return "InstanceConfTopicInterface";
	}

	protected void doFunc(TopicInterface ti, Object obj) throws TopicException
	{
		((InstanceConfTopicInterface) ti).doUpdateConf();
	}

	public void subscribe(TopicInterface ti)
	{
		if (ti instanceof InstanceConfTopicInterface)
			super.doSub(ti);
	}
}
