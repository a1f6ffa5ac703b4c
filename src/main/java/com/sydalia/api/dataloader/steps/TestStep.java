/*
 * Counts doStep calls and prints a trace at each transaction phase. On rollback it restores the
 * counter from the copy the transaction manager saved.
 */
package com.sydalia.api.dataloader.steps;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransLoadException;
import com.sydalia.api.dataloader.topic.TopicException;

import java.util.Collection;

public class TestStep extends TransactiveStep
{

	public transient String in = null;
	public transient String out = null;

	public int value = 0;
	
	public TestStep()
	{
		super();	
	}

	public StepStatus doStep(Record task, Collection<Record> newTasks)
	{		
		value++;
		
		System.out.println("TestStep::doStep value=" + value);
		
		return StepStatus.OK;
	}
	
	public void doPrepare()throws TopicException
	{
		super.doPrepare();
		System.out.println("doPrepare");
	}
	
	public void doRollback() throws TopicException
	{		
		// After the rollback the saved instance is loaded and its counter copied back; a null load
		// keeps the current count.
		tranManager.rollback(this);	
		TestStep temp = null;
		try 
		{
			temp = (TestStep)tranManager.load(this);
		}
		catch(TransLoadException t1e)
		{
			throw new TopicException(t1e);
		}

		if ( temp != null)
		value = temp.value;

		System.out.println("doRollback");
	}

	public void doCommit()throws TopicException
	{
		super.doCommit();
		System.out.println("doCommit");
	}
}
