/*
 * Calls the loop-debug hook on each subscribed LoopDebugTopicInterface and, if any of them reports
 * a change, logs the JVM's used, free and total heap.
 */
package com.sydalia.api.dataloader.topic;

import com.sydalia.api.dataloader.utilities.LoggerContextInterface;
import com.sydalia.api.sharedutil.utilities.Logger;

import java.util.Iterator;

public class LoopDebugTopicHandler extends TopicHandler {

	// API Methods
	// *****************
	public String getTopic() {
		return "LoopDebugTopicInterface";
	}
	/**
	 * @exception TopicException
	 * 
	 * @param obj
	 * @param ti
	 */
	protected void doFunc(TopicInterface ti, Object obj) throws TopicException {
		((LoopDebugTopicInterface) ti).doLoopDebug(obj);
	}
	public void subscribe(TopicInterface ti) {
		if (ti instanceof LoopDebugTopicInterface)
			super.doSub(ti);
	}
	public void activate(Object parameter) throws TopicException {
		Iterator<TopicInterface> iter = vec.iterator();
		boolean changes = false;
		while (iter.hasNext()) {
			LoopDebugTopicInterface loopy = (LoopDebugTopicInterface)iter.next(); 
			// Once one subscriber has reported a change, isChanged is no longer called on later
			// ones, but doFunc still runs for each of them.
			changes = changes || loopy.isChanged();
			doFunc(loopy, parameter);
		}
		if (changes) {
			Runtime runtime = Runtime.getRuntime();
			long total = runtime.totalMemory();
			long free = runtime.freeMemory();
			// Used is total minus free. For example, total 256000000 and free 64000000 log
			// used=192000000.
			Logger.trace(LoggerContextInterface.DL_STATISTICS, Logger.FINE,
				"JVM memory consumption (in bytes) used="+(total-free)+
				", free="+free+
				", total="+total);
		}
	}

}
