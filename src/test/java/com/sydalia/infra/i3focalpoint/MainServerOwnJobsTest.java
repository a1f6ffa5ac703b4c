/*
 * Checks the jobs that the main server runs by itself, against one server shared by the whole
 * fork: scheduler tasks, the servers synchronizer, the agents' status and stop order, an analyzer,
 * the events file loader, the controller's registry verifier and the informer's failure
 * indications. MainServerTestSupport.start launches that server once per JVM in a fresh copy of
 * the shipped root, so every test here reads and writes the same working folder and database.
 * Tests that insert rows through MainServerTestSupport.execute delete them again in a finally
 * block. The error stream is teed into m_err before the server starts, so the controller test can
 * read what its reporter printed.
 */
package com.sydalia.infra.i3focalpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.agents.core.AgentsGroups;
import com.sydalia.infra.agents.core.agent.AgentVirtual;
import com.sydalia.infra.agents.core.analyzer.workers.AnalyzerJ2eeJvmConnect;
import com.sydalia.infra.agents.core.response.AgentResponseStatus;
import com.sydalia.infra.agents.core.tasks.AgentsTaskStatus;
import com.sydalia.infra.eventviewer.EventDirectoryListener;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.time.core.ServersSynchronizerTask;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.util.backup.BackupTask;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.scheduler.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the main server started from the shipped root runs by itself: its schedulers, with the
 * tasks of the shipped scheduler settings, and its controller, with the shipped verifiers, rules
 * and messages.
 */
public class MainServerOwnJobsTest
{
	/**
	 * A path inside the copied registry's products folder, where the "main" rule set's verifiers
	 * look for registry files. The controller test fills it with XML that is not well formed and
	 * deletes it again.
	 */
	private static final String BROKEN = "products/i3fp/registry/products/broken-for-test.xml";

	/**
	 * Gathers every byte written to System.err from start() on, including bytes from the server's
	 * own threads. Nothing here clears it, so a search of it also sees earlier output in the fork.
	 */
	private static ByteArrayOutputStream m_err = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception
	{
		// the controller's log reporter writes on the error stream
		final PrintStream err = System.err;
		// Installed before the server starts, so anything the server later writes through
		// System.err is caught. Each byte goes both to m_err and to the original stream, which
		// keeps the output in the test log. write is synchronized, so bytes from concurrent
		// writers land in the same order in both places.
		System.setErr(new PrintStream(new OutputStream()
		{
			@Override
			public synchronized void write(int b)
			{
				m_err.write(b);
				err.write(b);
			}
		}, true));
		// start returns at once if another test class in this JVM has already started the server.
		MainServerTestSupport.start();
	}

	@Test
	public void schedulerRunsTheShippedTasksAndTheBackupTaskWritesItsArchives() throws Exception
	{
		// The status text is polled until the schedulers have read their tasks; see
		// schedulersStatus.
		String status = schedulersStatus();
		assertTrue(status, status.contains("scheduler (scheduler_IN) alive (true)"));
		assertTrue(status, status.contains("class (com.sydalia.shared.util.backup.BackupTask)"));
		assertTrue(status, status.contains("scheduler (scheduler_INBA) alive (true)"));
		assertTrue(status, status.contains("class (com.sydalia.infra.sts.core.collector.FolderMaintain)"));

		// one archive of each: the infra database, the main database, the registry and the proxies' registries
		File backups = new File("products/i3fp/backup");
		// The start time is cut to whole seconds because file modification times may carry only
		// second precision. For example, 12345678 ms becomes 12345000, so an archive written later
		// in that same second still passes the >= check.
		long start = System.currentTimeMillis() / 1000 * 1000;
		// The backup task is run on the test thread and finishes before the checks below, instead
		// of waiting for the scheduler to run it.
		new BackupTask().run();
		// Each of the four prefixes needs at least one archive modified at or after start. Older
		// archives left by earlier runs do not count.
		for (String type : new String[] {"backup_i3fp_db_2", "backup_main_db_2", "backup_registry_2", "backup_registry_specific_2"})
			assertTrue(type, backups.listFiles((dir, name) -> name.startsWith(type) && new File(dir, name).lastModified() >= start).length > 0);
	}

	@Test
	public void serversSynchronizerSetsTheMainsOffsetThroughItsListener() throws Exception
	{
		// the main's own offset is 0, sent to its listener's in-gmt-set, which writes the clock file
		File offset = new File("infra/clock/offset.xml");
		// The clock file is given a nonzero offset first, so reading 0 afterwards proves the task
		// rewrote the file. A 0 left over from before would not prove anything.
		Files.write(offset.toPath(), "<clock><offset>5</offset></clock>".getBytes(StandardCharsets.UTF_8));
		new ServersSynchronizerTask().run();
		String clock = new String(Files.readAllBytes(offset.toPath()), StandardCharsets.UTF_8);
		assertTrue(clock, clock.contains("<offset>0</offset>"));
	}

	@Test
	public void agentsStatusTaskMarksTheAgentsOfAServerItCannotReachUnknown() throws Exception
	{
		// a server whose listener port nothing listens on (a port just freed), with its listener installation
		int port;
		// Binding port 0 gets a free port from the system. Closing the socket when the try block
		// ends frees the port again, so nothing listens on it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// Closes each inserted row with its creation time, update time and deleted flag 'F'.
		String time = ",'2026-12-17 00:00:00.000000','2026-12-17 00:00:00.000000','F')";
		MainServerTestSupport.execute("INSERT INTO PS_INSM_SERVER_MACHINE VALUES(940,0,'agent17','localhost','T','T'," + port
				+ ",'/tmp/a17','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL" + time,
				"INSERT INTO PS_INLL_INSTALLATION VALUES(941,'INBA','IN',940,NULL,NULL,'T','9.5.1',941,NULL,'T'" + time);
		long start = System.currentTimeMillis();
		// The main-thread flag is process-wide, so its value is saved here and put back in
		// finally.
		boolean main = MainThread.isMainThread();
		try
		{
			// The status task runs and stores the statuses first. The main-thread flag is set only
			// afterwards, around loading the agents back into Agents.
			new AgentsTaskStatus().run();
			MainThread.setMainThread(true);
			Agents agents = new Agents();
			agents.loadAll();
			// the controller finds the server's listener unreachable, so no request is sent
			AgentResponseStatus status = agents.filterByServer(940).getList().getFirst().getStatus();
			// A status of UNKNOWN with a time at or after start shows that this run wrote it, not
			// an earlier one.
			assertEquals("UNKNOWN", status.getStatus());
			assertTrue(status.getStatusTime() >= start);
		}
		finally
		{
			MainThread.setMainThread(main);
			// The installation row is deleted before the server row it points to.
			MainServerTestSupport.execute("DELETE FROM PS_INLL_INSTALLATION WHERE INLL_ID = 941", "DELETE FROM PS_INSM_SERVER_MACHINE WHERE INSM_ID = 940");
		}
	}

	@Test
	public void agentsStopLeavesTheInfraProxyAgentToTheLastGroup() throws Exception
	{
		String time = ",'2026-12-17 00:00:00.000000','2026-12-17 00:00:00.000000','F')";
		MainServerTestSupport.execute("INSERT INTO PS_INSM_SERVER_MACHINE VALUES(985,0,'agent19','agent19','T','T',22060,'/tmp/a19','UNIX','Linux','x86_64',8,8,64,'6.18',0,0,0,'F','T','T','F','F',0,'F',NULL,'F',NULL" + time,
				"INSERT INTO PS_INLL_INSTALLATION VALUES(986,'FP','IN',985,NULL,NULL,'T','9.5.1',986,NULL,'T'" + time,
				"INSERT INTO PS_INLL_INSTALLATION VALUES(987,'INBA','IN',985,NULL,NULL,'T','9.5.1',987,NULL,'T'" + time);
		try
		{
			Agents agents = new Agents();
			agents.loadAll();
			// Builds the "stop" groups over the server's two agents. getNextGroup hands them out
			// in order: INBA first, then FP last, and after two groups none are left.
			AgentsGroups groups = new AgentsGroups(agents.filterByServer(985).getList(), "stop", null, false);
			assertEquals("INBA", groups.getNextGroup().getFirst().getAgent().getInstallationCode().getCode());
			assertEquals("FP", groups.getNextGroup().getFirst().getAgent().getInstallationCode().getCode());
			assertFalse(groups.hasMoreGroups());
		}
		finally
		{
			MainServerTestSupport.execute("DELETE FROM PS_INLL_INSTALLATION WHERE INLL_ID IN (986, 987)", "DELETE FROM PS_INSM_SERVER_MACHINE WHERE INSM_ID = 985");
		}
	}

	@Test
	public void j2eeConnectAnalyzerReportsAnInstanceWhoseLastTraceLineIsADisconnect() throws Exception
	{
		// The trace file is resolved against the working folder, which is the fork's copy of the
		// root.
		File trace = new File("logs/j2ee.j2c.trc");
		trace.getParentFile().mkdirs();
		// Both lines name the same instance, and the last one is a disconnect, so the analyzer
		// should raise exactly one message.
		Files.write(trace.toPath(), ("11:42:15 PM  Msg       : Logger(webinst_keep,N/A) connected\n"
				+ "11:50:02 PM  Msg       : Logger(webinst_keep,N/A) disconnected\n").getBytes(StandardCharsets.UTF_8));
		try
		{
			AnalyzerJ2eeJvmConnect analyzer = new AnalyzerJ2eeJvmConnect();
			// The analyzer is bound to a virtual agent on the local database server, with the
			// infrastructure product and an INBA installation.
			analyzer.initialize(new AgentVirtual(new Agents(), new SiteConfigParms().getLocalDbServer(), RegisteredProductInfrastructure.PRODUCT_CODE,
					RegisteredProducts.getInstance().produceInstallation("INBA"), null, "virtual_key"), null, false);
			analyzer.analyze();
			assertEquals(1, analyzer.getMessages().size());
			assertEquals(11237, analyzer.getMessages().getMessages().getFirst().getCode());
		}
		finally
		{
			trace.delete();
		}
	}

	@Test
	public void eventDirectoryListenerLoadsAServersEventsFile() throws Exception
	{
		// without PW each event of an events file is inserted by insertEvent, and the file is deleted
		File folder = new File("products/i3fp/events/data/" + new SiteConfigParms().getLocalDbServer().getId());
		// The events file goes in the folder named by the local database server's id, under the
		// events data root.
		folder.mkdirs();
		File events = new File(folder, "test.evt");
		// Each record is a set of KEY:value lines between the two markers. The MSG value runs on
		// over the next line up to ===ENDEVENT===, and the assertion below expects that newline to
		// be kept.
		Files.write(events.toPath(), ("===EVENT===\nTM:1765955260380\nI3CT:1765955260380\nLGR:infra.test\nLVL:SEVERE\nRES:1000\n"
				+ "PR:IN\nSR:localhost\nIT:FP\nMSG:an event\nof two lines\n===ENDEVENT===\n").getBytes(StandardCharsets.UTF_8));
		new EventDirectoryListener().run();
		// Once the file is loaded it is removed.
		assertFalse(events.exists());
		Hashtable<String, String> rows = new Hashtable<String, String>();
		rows.put("ROWS-COUNT", "10");
		Element dump = I3DbQuery.runAndCheck("GetEventsDump", "in_events.xml", rows);
		assertEquals("an event\nof two lines", I3DbQuery.getRowColumn(dump, "INED_EVENT_TEXT"));
		// The SEVERE level is stored as the code "201".
		assertEquals("201", I3DbQuery.getRowColumn(dump, "INED_LEVEL"));
	}

	@Test
	public void eventsFileLongerThanAChunkLoadsEachEventOnceWithItsText() throws Exception
	{
		// the first 4096 characters hold whole events and end between two; an event's "\u00e9" spans bytes 8191 and 8192
		File folder = new File("products/i3fp/events/data/" + new SiteConfigParms().getLocalDbServer().getId());
		folder.mkdirs();
		File events = new File(folder, "chunks.evt");
		// In the template, %1$s fills both TM and I3CT, %2$s is the logger name and %3$s is the
		// message text.
		String event = "===EVENT===\nTM:%1$s\nI3CT:%1$s\nLGR:%2$s\nLVL:SEVERE\nRES:1000\nPR:IN\nSR:localhost\nIT:FP\nMSG:%3$s\n===ENDEVENT===\n";
		String now = Long.toString(System.currentTimeMillis());
		StringBuilder text = new StringBuilder();
		// Twenty small events come first, then spaces pad the text to 4200 characters, so the
		// first 4096 characters hold only whole events.
		for (int i = 0; i < 20; i++)
			text.append(String.format(event, now, "infra.chunk", "event " + i));
		while (text.length() < 4200)
			text.append(' ');
		String last = String.format(event, now, "infra.chunk.split", "abc\u00e9def");
		while (text.length() + last.indexOf('\u00e9') < 8191)
			text.append(' ');
		Files.write(events.toPath(), text.append(last).toString().getBytes(StandardCharsets.UTF_8));
		try
		{
			new EventDirectoryListener().run();
			// A count of 21 is the 20 events plus the split one, which shows that no event is
			// loaded twice where reads overlap.
			assertEquals("21", MainServerTestSupport.value("select count(*) from PW_INED_EVENT_DETAILS_T where INED_LOGGER_NAME like 'infra.chunk%'"));
			// The text comes back whole, which shows the two-byte character was not broken at the
			// boundary.
			assertEquals("abc\u00e9def", MainServerTestSupport.value("select INED_EVENT_TEXT from PW_INED_EVENT_DETAILS_T where INED_LOGGER_NAME = 'infra.chunk.split'"));
		}
		finally
		{
			// The pattern 'infra.chunk%' matches both logger names used here.
			MainServerTestSupport.execute("delete from PW_INED_EVENT_DETAILS_T where INED_LOGGER_NAME like 'infra.chunk%'");
		}
	}

	@Test
	public void controllerRunsTheShippedRegistryVerifierAndReportsItsRule() throws Exception
	{
		// The controller runs on a thread named "controller".
		assertTrue(threadNames().contains("controller"));

		// the cycle's rule set "main" checks every registry file; a re-test runs its verifiers anew
		File broken = new File(BROKEN);
		// The root element is never closed, so the file is not well formed.
		Files.write(broken.toPath(), "<?xml version=\"1.0\"?><broken>".getBytes(StandardCharsets.UTF_8));
		try
		{
			// reTest returns false while the broken file is in place. After the file is deleted,
			// the call at the end of this test must return true again.
			assertFalse(Controller.getInstance().reTest("main"));
		}
		finally
		{
			broken.delete();
		}
		String err = m_err.toString();
		// The reporter's line holds both the rule set and the rule text, and the next check looks
		// for the file's name.
		assertTrue(err, err.contains("main:a registry file is not well formed"));
		assertTrue(err, err.contains("broken-for-test.xml"));
		assertTrue(Controller.getInstance().reTest("main"));
	}

	/**
	 * The informer's failure indications that FailuresRerunTask reruns: one is found by its source,
	 * destination and message code only, and its agent counts as gone when no installation of its
	 * destination product and type is left.
	 */
	@Test
	public void failureIndicationsAreKeyedBySourceDestinationAndMessage() throws Exception
	{
		Hashtable<String, String> failure = failure("MSG1");
		I3DbQuery.runAndCheck("InsertFailureIndication", "in_informer.xml", failure);
		// Inserting and then asking with the same parameters finds the row.
		assertEquals("1", I3DbQuery.getRowColumn(I3DbQuery.runAndCheck("IsFailureIndicationExists", "in_informer.xml", failure), "IS_EXISTS"));
		// Changing only the message code finds nothing, so the message code is part of what
		// identifies an indication.
		assertEquals("0", I3DbQuery.getRowColumn(I3DbQuery.runAndCheck("IsFailureIndicationExists", "in_informer.xml", failure("MSG2")), "IS_EXISTS"));
		// IS_VALID is "0" because no installation of destination product ZZ and type AG is left.
		assertEquals("0", I3DbQuery.getRowColumn(I3DbQuery.runAndCheck("isFailuresIndicationsValid", "in_informer.xml", failure), "IS_VALID"));

		I3DbQuery.runAndCheck("DeleteFailureIndication", "in_informer.xml", failure);
		assertEquals("0", I3DbQuery.getRowColumn(I3DbQuery.runAndCheck("IsFailureIndicationExists", "in_informer.xml", failure), "IS_EXISTS"));
	}

	/**
	 * Builds the parameters of one failure indication, where only msg-code varies. The destination
	 * ids are -1.
	 */
	private static Hashtable<String, String> failure(String messageCode)
	{
		Hashtable<String, String> parameters = new Hashtable<String, String>();
		parameters.put("proxy-id", "1");
		parameters.put("src-product-code", "IN");
		parameters.put("src-installation-code", "FP");
		parameters.put("src-technology-code", "IN");
		parameters.put("src-server-name", "localhost");
		parameters.put("src-instance-name", "");
		parameters.put("src-environment-name", "");
		parameters.put("dst-installation-id", "-1");
		parameters.put("dst-product-code", "ZZ");
		parameters.put("dst-installation-code", "AG");
		parameters.put("dst-server-id", "-1");
		parameters.put("dst-server-name", "localhost");
		parameters.put("work_mode", "UPDATE");
		parameters.put("free-parameters", "<parameters/>");
		parameters.put("msg-code", messageCode);
		return parameters;
	}

	/**
	 * Calls printStatus every 200 ms and treats a NullPointerException as "not ready yet", giving
	 * up after 20 s by rethrowing it. Each try prints into a new buffer, so output from a failed
	 * attempt is dropped.
	 */
	private static String schedulersStatus() throws Exception
	{
		// a scheduler lists its tasks once its thread has read them
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				Schedulers.printStatus(new PrintStream(out, true));
				return out.toString();
			}
			catch (NullPointerException e)
			{
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	/**
	 * Returns the names of the threads that are live when the method is called.
	 */
	private static java.util.Set<String> threadNames()
	{
		java.util.Set<String> names = new java.util.HashSet<String>();
		for (Thread thread : Thread.getAllStackTraces().keySet())
			names.add(thread.getName());
		return names;
	}
}
