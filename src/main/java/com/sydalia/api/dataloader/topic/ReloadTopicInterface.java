package com.sydalia.api.dataloader.topic;

/**
 * Restores its state from the transaction manager's last commit.
 */
public interface ReloadTopicInterface extends TopicInterface
{
	public void doReload() throws TopicException;
}
