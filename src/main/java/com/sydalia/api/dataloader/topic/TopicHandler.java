package com.sydalia.api.dataloader.topic;

import java.util.Iterator;
import java.util.Vector;

/**
 * Keeps the subscribers of one topic and calls them, in subscription order, when the topic is
 * activated.
 */
public abstract class TopicHandler
{
	protected Vector<TopicInterface> vec = new Vector<TopicInterface>();

	/**
	 * The key TopicMgr files this handler under.
	 */
	public abstract String getTopic();

	/**
	 * Calls the topic's method on one subscriber.
	 */
	protected abstract void doFunc(TopicInterface ti, Object obj) throws TopicException;

	/**
	 * Subscribes ti when it implements this handler's topic interface.
	 */
	public abstract void subscribe(TopicInterface ti);

	/**
	 * A subscriber is kept once, however often it subscribes.
	 */
	protected void doSub(TopicInterface ti)
	{
		if (!vec.contains(ti))
			vec.add(ti);
	}

	public void unsubscribe(TopicInterface ti)
	{
		vec.remove(ti);
	}

	/**
	 * Calls every subscriber; the first failure stops the round.
	 */
	public void activate(Object parameter) throws TopicException
	{
		Iterator<TopicInterface> iter = vec.iterator();
		while (iter.hasNext())
			doFunc(iter.next(), parameter);
	}
}
