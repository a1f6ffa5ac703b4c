package com.sydalia.api.dataloader.topic;

/**
 * Woken with the current time (a Long) so it can decide whether to start a commit.
 */
public interface TimestampTopicInterface extends TopicInterface
{
	/**
	 * @return true if the subscriber handled the wake-up.
	 */
	public boolean doWakeup(Object obj) throws TopicException;
}
