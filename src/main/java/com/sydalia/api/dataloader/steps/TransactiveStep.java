package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.transaction.TransSaveException;
import com.sydalia.api.dataloader.infra.transaction.TransactionManager;
import com.sydalia.api.dataloader.infra.transaction.TransactionManagerIntrface;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;
import com.sydalia.api.sharedutil.configuration.Conf;

import java.io.Serializable;

/**
 * A step whose state takes part in the two-phase commit: by default it prepares and commits
 * itself through the process transaction manager (TransactionManager.init must have run).
 */
public abstract class TransactiveStep extends AbstractStep implements TwoPhaseCommitTopicInterface, Serializable
{
	private static final long serialVersionUID = 1L;

	protected transient TransactionManagerIntrface tranManager;
	protected transient TopicMgr topicManager;

	public void init(Conf conf)
	{
		super.init(conf);
		tranManager = TransactionManager.getInstance();
		tranManager.subscribe(this);
	}

	public void subscribe(TopicMgr aTopicManager)
	{
		topicManager = aTopicManager;
		super.subscribe(aTopicManager);
	}

	public void doPrepare() throws TopicException
	{
		try
		{
			tranManager.prepare(this, this);
		}
		catch (TransSaveException tsex)
		{
			throw new TopicException(tsex);
		}
	}

	public void doCommit() throws TopicException
	{
		try
		{
			tranManager.commit(this);
		}
		catch (TransSaveException tsex)
		{
			throw new TopicException(tsex);
		}
	}

	public void doRollback() throws TopicException
	{
		tranManager.rollback(this);
	}

	/**
	 * Starts a two-phase commit of every subscriber of the topic manager this step subscribed to.
	 */
	protected void sendTwoPhaseCommitMesssage() throws TopicException
	{
		if (topicManager != null)
			topicManager.activate("TwoPhaseCommitTopicInterface", null);
	}
}
