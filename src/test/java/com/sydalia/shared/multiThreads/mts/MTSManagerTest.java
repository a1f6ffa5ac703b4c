package com.sydalia.shared.multiThreads.mts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tasks scheduled, run at once on demand and terminated, as the harvester drives them.
 */
public class MTSManagerTest
{
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	/** Runs an hour after each run, or when resampled; each run releases a permit. */
	private static class HourlyTask extends Task
	{
		final Semaphore m_runs = new Semaphore(0);
		volatile boolean m_fail = false;

		@Override
		public void execute()
		{
			m_runs.release();
			if (m_fail)
				throw new IllegalStateException("a failing run");
		}

		@Override
		public long nextScheduleTime()
		{
			return I3Time.getTime() + 3600000;
		}
	}

	@Test
	public void tasksRunWhenDueOrResampled() throws Exception
	{
		// the I3 time reads its offset under the root folder
		CommunicationRootFolder.setRootFolder(m_root.getRoot().getPath());
		MTSManager mts = new MTSManager(2);
		HourlyTask hourly = new HourlyTask();
		mts.addTask("srv1", hourly);
		assertTrue(!hourly.m_runs.tryAcquire(300, TimeUnit.MILLISECONDS));

		// a failing run leaves the task scheduled
		hourly.m_fail = true;
		mts.resample("srv1");
		assertTrue(hourly.m_runs.tryAcquire(5, TimeUnit.SECONDS));
		hourly.m_fail = false;
		Thread.sleep(100);
		mts.resample("srv1");
		assertTrue(hourly.m_runs.tryAcquire(5, TimeUnit.SECONDS));

		// the name is taken till the task is terminated
		try
		{
			mts.addTask("srv1", new HourlyTask());
			fail("a second task of a name must be refused");
		}
		catch (PssInternalException e)
		{
			// expected
		}
		assertTrue(!hourly.getContext().getTerminateFlag());
		mts.terminate("srv1");
		// a long run can see that its task was terminated
		assertTrue(hourly.getContext().getTerminateFlag());
		try
		{
			mts.resample("srv1");
			fail("a terminated task cannot be resampled");
		}
		catch (PssInternalException e)
		{
			// expected
		}
		// as the harvester does, the name is taken again once the last run ended
		HourlyTask replaced = new HourlyTask();
		for (int attempt = 0; ; attempt++)
		{
			try
			{
				mts.addTask("srv1", replaced);
				break;
			}
			catch (PssInternalException e)
			{
				if (attempt == 100)
					throw e;
				Thread.sleep(50);
			}
		}
		mts.resample("srv1");
		assertTrue(replaced.m_runs.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(0, hourly.m_runs.availablePermits());

		mts.terminateAll();
		mts.shutdown();
		try
		{
			mts.addTask("srv2", new HourlyTask());
			fail("a shut down scheduler takes no task");
		}
		catch (PssInternalException e)
		{
			// expected
		}
	}
}
