/*
 * Checks that stopping a started pool whose workers are idle leaves no live threads and returns
 * well before the timeout passed to stop.
 */
package com.sydalia.shared.util.taskpools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TaskPoolTest
{
	@Test
	public void stopReturnsOnceTheIdleWorkersHaveLeft() throws Exception
	{
		TaskPool pool = new TaskPool(new TaskPoolSettings("stopping", 2, 4, 1));
		// No task is ever submitted, so every worker is idle when stop is called.
		pool.start();
		long started = System.currentTimeMillis();
		pool.stop(5000);
		long took = System.currentTimeMillis() - started;
		assertEquals(0, pool.getCurrentLiveThreads());
		// 3000 is below the 5000 given to stop, so a stop that merely waited out its timeout fails
		// the test.
		assertTrue("stop took " + took + " ms", took < 3000);
	}
}
