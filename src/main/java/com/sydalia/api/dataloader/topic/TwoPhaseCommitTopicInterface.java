package com.sydalia.api.dataloader.topic;

/**
 * Takes part in the loader's two-phase commit: every subscriber prepares, then all commit, or all roll back when one prepare fails.
 */
public interface TwoPhaseCommitTopicInterface extends TopicInterface
{
	public void doPrepare() throws TopicException;

	public void doCommit() throws TopicException;

	public void doRollback() throws TopicException;
}
