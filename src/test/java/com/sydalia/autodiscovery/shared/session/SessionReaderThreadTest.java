/*
 * Checks that a read requested with startReading while the reader thread's previous pass is still
 * running is not lost. The overridden readInputStream marks itself finished and then blocks on its
 * first pass. This lets the test thread see isFinished and request the second read before the
 * first pass returns. The second pass must then run within ten seconds.
 */
package com.sydalia.autodiscovery.shared.session;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class SessionReaderThreadTest
{
	@Test
	public void readRequestedBeforeTheReaderSignalsTheLastPassStillRuns() throws Exception
	{
		SessionConfig config = new SessionConfig("no-session-config.xml", false);
		LocalSession session = new LocalSession(new ConnectionProperties(null, "localhost", "unix", "u", "p"), config);
		final CountDownLatch secondRequestSent = new CountDownLatch(1);
		final CountDownLatch secondPassRan = new CountDownLatch(1);
		final AtomicInteger passes = new AtomicInteger();
		SessionReaderThread reader = new SessionReaderThread(session)
		{
			@Override
			protected void readInputStream() throws IOException
			{
				// Set at the start of the pass, so the finished flag is visible while this pass
				// still holds the thread.
				setIsFinished(true);
				if (passes.incrementAndGet() == 1)
				{
					// the caller sees the pass finished and asks for the next read before this pass ends
					try { secondRequestSent.await(); } catch (InterruptedException e) { }
				}
				else
				{
					secondPassRan.countDown();
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if the reader gets stuck in a pass.
		reader.setDaemon(true);
		reader.setParams("$ ", null, null, null);
		reader.startReading();
		while (!reader.isFinished())
		{
			Thread.sleep(10);
		}
		reader.setParams("$ ", null, null, null);
		reader.startReading();
		// Releases the first pass only after the second request has been made.
		secondRequestSent.countDown();
		assertTrue(secondPassRan.await(10, TimeUnit.SECONDS));
		reader.exit();
	}
}
