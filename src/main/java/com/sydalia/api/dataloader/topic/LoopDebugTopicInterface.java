package com.sydalia.api.dataloader.topic;

/**
 * Reports its statistics on the loop debug topic.
 */
public interface LoopDebugTopicInterface extends TopicInterface
{
	public void doLoopDebug(Object obj) throws TopicException;

	/**
	 * @return true if the statistics changed since the last report.
	 */
	public boolean isChanged();

	public void startDebugHolder();

	public void stopDebugHolder();
}
