/*
 * Asks two reporters of the shared main server through Requestor on its port, the same way the GUI
 * asks them. The listener-ports test edits the copied ports file and puts its original bytes back
 * afterwards. The task-pools test starts a pool of its own, holds one of its threads, and reads
 * the pool list as plain text, both while the pool is running and after it has stopped.
 */
package com.sydalia.infra.i3focalpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.taskpools.TaskPool;
import com.sydalia.shared.util.taskpools.TaskPoolSettings;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reporters of the started main server, asked as the GUI asks them: the listener ports come
 * back as XML, the task pools as text.
 */
public class ReportersJobTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		// The server is started only once per JVM, however many test classes call this.
		MainServerTestSupport.start();
	}

	@Test
	public void listenerPortsAnswerTheFileAsItIsAtTheRequest() throws Exception
	{
		// the file is read on each request: a port added after the start is answered
		Path file = Paths.get("infra/listener/etc/listener_ports.xml");
		byte[] started = Files.readAllBytes(file);
		// Adds a PW entry just before the closing ports tag. The reply can carry it only if the
		// file is read again on each request.
		Files.write(file, new String(started, StandardCharsets.UTF_8).replace("</ports>", "<PW><port>21012</port></PW></ports>").getBytes(StandardCharsets.UTF_8));
		try
		{
			Requestor requestor = new Requestor("in-get-listener-ports", "localhost", MainServerTestSupport.PORT);
			requestor.addRequest("get-ports");
			Element reply = requestor.sendRequests();
			assertEquals("21012", reply.getChild("listener-ports").getChild("ports").getChild("PW").getChildText("port"));
		}
		finally
		{
			// The original bytes are written back, so other tests see the ports file as it was
			// copied.
			Files.write(file, started);
		}
	}

	@Test
	public void taskPoolsListTheStartedPoolsWithTheirThreads() throws Exception
	{
		// a pool of 2 to 4 threads, one of them held by a task
		TaskPool pool = new TaskPool(new TaskPoolSettings("reported", 2, 4, 1));
		// The task waits on this latch, which keeps one thread working until the finally block
		// releases it.
		CountDownLatch release = new CountDownLatch(1);
		pool.start();
		try
		{
			pool.addTask(() -> {
				try
				{
					release.await();
				}
				catch (InterruptedException e)
				{
				}
			});
			// Waits up to 5 s, in 50 steps of 100 ms, for the task to take a thread before the
			// list is requested.
			for (int i = 0; i < 50 && pool.getCurrentWorkingThreads() == 0; i++)
				Thread.sleep(100);
			String list = taskPools();
			// Two live threads match the pool's minimum, and exactly one of them is working.
			assertTrue(list, list.contains("\nPool              : reported\nMin threads       : 2\nMax threads       : 4\nMax spare threads : 1\n"
					+ "Current live      : 2\nCurrent working   : 1\n"));
		}
		finally
		{
			// The latch is released before stop, so the held task can end within the 5000 ms that
			// stop is given.
			release.countDown();
			pool.stop(5000);
		}
		// Once stopped, the pool no longer appears in the list.
		assertFalse(taskPools().contains("Pool              : reported"));
	}

	/**
	 * The reply to "list" is read as a text stream rather than as an XML response.
	 */
	private static String taskPools() throws Exception
	{
		Requestor requestor = new Requestor("in-list-taskpools", "localhost", MainServerTestSupport.PORT);
		requestor.addRequest("list");
		requestor.sendRequests();
		InputStream text = requestor.getResponseStream();
		return new String(text.readAllBytes(), StandardCharsets.UTF_8);
	}
}
