package com.sydalia.shared.util.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchedulerJobTest
{
	static final CountDownLatch s_ran = new CountDownLatch(1);
	static final AtomicInteger s_runs = new AtomicInteger();
	static volatile String s_threadName;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * A product's scheduler file (the form of ./infra/scheduler/CODE.xml): the valid schedules
	 * become tasks, and a due task runs its class in a thread of the configured name.
	 */
	@Test
	public void scheduledRunnableRunsFromTheConfigurationFile() throws Exception
	{
		File file = m_folder.newFile("IN.xml");
		FileWriter writer = new FileWriter(file);
		writer.write("<IN>"
				+ "<schedule><class-name>" + Marker.class.getName() + "</class-name><run-every>60000</run-every>"
				+ "<thread-name>marker</thread-name><max-threads-amount>1</max-threads-amount><log>false</log></schedule>"
				+ "<schedule><class-name>" + Marker.class.getName() + "</class-name></schedule>"
				+ "<schedule><class-name>no.such.Task</class-name><run-every>1000</run-every></schedule>"
				+ "</IN>");
		writer.close();
		Element config = new XmlBuilder(file).getDocument().getRootElement();

		SchedulerTasks tasks = new SchedulerTasks(config);
		assertEquals(2, tasks.getSize());
		List<SchedulerTask> list = tasks.getList();
		Object monitor = new Object();

		long before = System.currentTimeMillis();
		list.get(0).handle(monitor);
		assertTrue(s_ran.await(10, TimeUnit.SECONDS));
		assertEquals("marker", s_threadName);

		// Within run-every the task is not started again; it asks to be checked a minute later.
		long next = list.get(0).handle(monitor);
		assertEquals(1, s_runs.get());
		assertTrue(next >= before + 59000);

		try
		{
			list.get(1).handle(monitor);
			fail();
		}
		catch (PssInternalException expected)
		{
		}

		ByteArrayOutputStream status = new ByteArrayOutputStream();
		list.get(0).printStatus(new PrintStream(status, true));
		assertTrue(status.toString().startsWith("class (" + Marker.class.getName() + ")"));
	}

	/**
	 * A use-common-time task asks the scheduler, which waits on the system clock, for a system
	 * clock time also while it is not yet due.
	 */
	@Test
	public void aCommonTimeTaskNotYetDueAsksForASystemClockTime() throws Exception
	{
		// a thin JVM takes the common-time offset from updateThinOffestCache
		System.setProperty("PRECISE_SSL_FOLDER", m_folder.getRoot().getPath());
		I3Time.clearCache();
		I3Time.updateThinOffestCache(3600000);
		try
		{
			Element config = new SAXBuilder().build(new StringReader("<IN><schedule><class-name>" + Thread.class.getName()
					+ "</class-name><run-every>60000</run-every><use-common-time>true</use-common-time></schedule></IN>")).getRootElement();
			SchedulerTask task = new SchedulerTasks(config).getList().get(0);
			Object monitor = new Object();
			task.handle(monitor);
			long next = task.handle(monitor);
			assertEquals(next, task.handle(monitor));
		}
		finally
		{
			System.clearProperty("PRECISE_SSL_FOLDER");
			I3Time.clearCache();
		}
	}

	public static class Marker implements Runnable
	{
		public void run()
		{
			s_threadName = Thread.currentThread().getName();
			s_runs.incrementAndGet();
			s_ran.countDown();
		}
	}
}
