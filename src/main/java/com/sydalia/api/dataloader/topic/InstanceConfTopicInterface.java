package com.sydalia.api.dataloader.topic;

/**
 * Told that the instances configuration has changed.
 */
public interface InstanceConfTopicInterface extends TopicInterface
{
	public void doUpdateConf() throws TopicException;
}
