package com.sydalia.autodiscovery.shared.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.autodiscovery.shared.ITLException;
import com.sydalia.autodiscovery.shared.SessionException;
import com.sydalia.autodiscovery.shared.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalSessionTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private File writeConfig(String sessions) throws Exception
	{
		File config = m_folder.newFile("sessionConfiguration.xml");
		Files.write(config.toPath(), ("<sessionConfiguration><general><localTempFolder>" + m_folder.getRoot()
			+ "</localTempFolder></general><sessions>" + sessions + "</sessions></sessionConfiguration>")
			.getBytes(StandardCharsets.UTF_8));
		return config;
	}

	@Test
	public void localSessionRunsCommandsAndCopiesFiles() throws Exception
	{
		Assume.assumeTrue(new File("/bin/sh").exists());
		File config = writeConfig("<os type=\"unix\"><session class=\"" + LocalSession.class.getName() + "\"/></os>");
		Session session = SessionFactory.getInstance(config.getPath()).getSession("localhost", "unix", "user", "");
		assertEquals("local", session.getSessionType());

		StringBuffer output = new StringBuffer();
		session.runCommand("echo out; echo err 1>&2", 10000, output);
		assertEquals("out\nerr\n", output.toString());

		output.setLength(0);
		session.runCommand("cat", new ByteArrayInputStream("line1\nline2".getBytes(StandardCharsets.UTF_8)), 10000, output);
		assertEquals("line1\nline2", output.toString());

		File source = m_folder.newFile("source.txt");
		Files.write(source.toPath(), "payload".getBytes(StandardCharsets.UTF_8));
		File target = new File(m_folder.getRoot(), "target/dir");
		session.copyFile(source.getPath(), target.getPath(), true);
		assertEquals("payload", new String(Files.readAllBytes(new File(target, "source.txt").toPath()), StandardCharsets.UTF_8));
		session.close();
	}

	@Test
	public void timeoutMissingFileAndClosedSessionFail() throws Exception
	{
		Assume.assumeTrue(new File("/bin/sh").exists());
		File config = writeConfig("<os type=\"unix\"><session class=\"" + LocalSession.class.getName() + "\"/></os>");
		Session session = SessionFactory.getInstance(config.getPath()).getSession("localhost", "unix", "user", "");
		try
		{
			session.runCommand("sleep 5", 200, new StringBuffer());
			fail("no timeout");
		}
		catch (TimeoutException e)
		{
			assertEquals(ITLException.TIMEOUT_PROBLEM, e.getExceptionStatus());
		}
		try
		{
			session.copyFile(new File(m_folder.getRoot(), "missing").getPath(), m_folder.getRoot().getPath(), false);
			fail("copied a missing file");
		}
		catch (SessionException e)
		{
			assertEquals(ITLException.COPY_FILE_PROBLEM, e.getExceptionStatus());
			assertEquals(ITLException.FILE_NOT_EXISTS, ((ITLException) e.getCause()).getExceptionStatus());
		}
		session.close();
		try
		{
			session.runCommand("echo x", 1000, new StringBuffer());
			fail("ran on a closed session");
		}
		catch (SessionException e)
		{
			assertEquals(ITLException.COMMUNICATION_PROBLEM, e.getExceptionStatus());
		}
	}

	@Test
	public void securedSessionsOnlyWhenEnforcedAndCachedSessionFirst() throws Exception
	{
		File config = writeConfig("<os type=\"unix\"><session class=\"a.Secured\" secured=\"true\"/>"
			+ "<session class=\"a.Plain\"/><session class=\"a.Other\" secured=\"true\"/></os>");
		SessionConfig sessionConfig = new SessionConfig(config.getPath(), false);
		assertEquals(List.of("a.Secured", "a.Plain", "a.Other"), sessionConfig.getAvailableSessions("UNIX", null, "h1", false));
		assertEquals(List.of("a.Secured", "a.Other"), sessionConfig.getAvailableSessions("unix", null, "h1", true));
		HostsTransportCache.setChosenSessionForHost(7, "h1", "a.Other");
		assertEquals(List.of("a.Other", "a.Secured", "a.Plain"), sessionConfig.getAvailableSessions("unix", 7, "h1", false));
		assertTrue(sessionConfig.getAvailableSessions("windows", null, "h1", false).isEmpty());
	}
}
