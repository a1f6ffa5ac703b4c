package com.sydalia.api.dataloader.topic;

import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;

/**
 * TopicHandler to support two phase commits 
 */
public class TwoPhaseCommitTopicHandler extends TopicHandler 
{
	/**
	 *  API Methods 
	 */
	public String getTopic()
	{
		return "TwoPhaseCommitTopicInterface";
	}
  /**
   * Do nothing, we have activate() which is more specific
   * 
   * @exception TopicException
   * 
   * @param obj
   * @param ti
   */
	protected void doFunc(TopicInterface ti, Object obj) throws TopicException
	{
	}

	/**
	 * Other subscriber types are dropped silently.
	 */
	public void subscribe(TopicInterface ti)
	{
		if (ti instanceof TwoPhaseCommitTopicInterface)
			super.doSub(ti);
	}

	/**
	 * Overriding activate gives as the flexibility to implement it 
	 * the way we want. Here we want to ensure the following:
	 * (1) if at least one doPrepare() throws an exception we execute rollback()
	 * on all the subscribed for the topic objects.
	 * (2) Any exception which results from a commit() call is logged and otherwise ignored.
	 * 
	 * @exception TopicException if one or more rollbacks failed.
	 * 
	 * @param obj
	 */
	public void activate(Object obj) throws TopicException 
	{
		// Prepare stops at the first failure. Rollback then runs on every subscriber, including
		// ones never prepared and the one that failed.
		Iterator<TopicInterface> iter = vec.iterator();
		TwoPhaseCommitTopicInterface tpc;
		try 
		{
			while (iter.hasNext()) 
			{
				tpc  = (TwoPhaseCommitTopicInterface) iter.next();
				tpc.doPrepare();
			}
		}
		catch (TopicException te)
		{
			Logger.warning("9010037", null, new Object[]{te});
			// A fresh iterator restarts from the first subscriber. A failing rollback does not
			// stop the rest; its exception is collected.
			iter = vec.iterator();
			ExcListTopicException ete = null;
			boolean noRollbackException = true;
			while (iter.hasNext()) 
			{
				try
				{
					tpc  = (TwoPhaseCommitTopicInterface) iter.next();
					tpc.doRollback();
				}
				catch (TopicException tex)
				{
					if (ete == null)
						ete = new ExcListTopicException("TwoPhaseCommit failed while doing rollback!!!");
					ete.addException(tex);
					noRollbackException = false;
				}
			}
			// The prepare failure is only logged. If every rollback succeeds, the caller sees a
			// normal return and no commit runs.
			if (noRollbackException)
				return;
			else
				throw ete; 
		}
		// Commit runs only when every doPrepare succeeded. A failing commit is logged and the
		// remaining subscribers are still committed.
		iter = vec.iterator();
		while (iter.hasNext()) 
		{
			try 
			{
				tpc  = (TwoPhaseCommitTopicInterface) iter.next();
				tpc.doCommit();
			}
			catch (TopicException te)
			{
				Logger.severe("9010017", null, new Object[]{te});
			}
		}
	}
}
