package com.sydalia.api.dataloader.topic;

/**
 * Asks each subscriber to restore its last committed state.
 */
public class ReloadTopicHandler extends TopicHandler
{
	public String getTopic()
	{
		return "ReloadTopicInterface";
	}

	protected void doFunc(TopicInterface ti, Object obj) throws TopicException
	{
		((ReloadTopicInterface) ti).doReload();
	}

	public void subscribe(TopicInterface ti)
	{
		if (ti instanceof ReloadTopicInterface)
			super.doSub(ti);
	}
}
