/*
 * Builds one temporary install root per JVM, lazily and under a lock, and writes into it the
 * listener, crypt, entry and registry settings files that the communication layer reads. It then
 * points CommunicationRootFolder at that root and checks that the communication constants really
 * resolved under it. Later calls return the cached root, and a shutdown hook deletes the folder
 * when the JVM ends.
 */
package com.sydalia.infra.communication;

import static org.junit.Assert.assertTrue;

import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.logger.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

/**
 * One install root for the communication and registry tests of this JVM: the communication
 * constants keep the first root they see, so every test shares it. It plays the main server
 * (registry in this process) with the settings files the communication reads.
 */
public class CommTestInstall
{
	/**
	 * Stays null until root() succeeds; it is set only after the PATH_CONFIG check passes, so a
	 * failed check leaves it null and the next call builds a new folder.
	 */
	private static File m_root = null;

	public static synchronized File root() throws IOException
	{
		if (m_root != null)
			return m_root;
		final TemporaryFolder folder = new TemporaryFolder();
		folder.create();
		// The TemporaryFolder is not used as a JUnit rule here, so nothing else would delete it;
		// the shutdown hook does.
		Runtime.getRuntime().addShutdownHook(new Thread(folder::delete));
		File root = folder.getRoot();
		LogService.loggerMode = LogService.NO_LOGGER_MODE;
		write(root, "infra/listener/etc/listener_ports.xml", "<root><ports><IN><port>0</port></IN></ports></root>");
		write(root, "infra/listener/etc/i3fp.xml",
			"<i3fp><address>127.0.0.1</address><local-machine>localhost</local-machine><port>1</port><is-i3fp>true</is-i3fp></i3fp>");
		write(root, "infra/listener/etc/crypt/crypt.xml", "<crypt-settings reload=\"600000\"><crypt type=\"simple\"/></crypt-settings>");
		write(root, "infra/listener/etc/entries/IN.xml", "<IN/>");
		String registry = "products/i3fp/registry/products/infrastructure/";
		write(root, registry + "taskpools/products/IN.xml",
			"<IN><listener><min-threads>1</min-threads><max-threads>4</max-threads><spare-threads>1</spare-threads></listener></IN>");
		write(root, registry + "communication/settings.xml", "<settings><TRACE>false</TRACE><direct-communication>true</direct-communication></settings>");
		write(root, registry + "sdk/implementor/IN/I3.xml", "<I3><enabled>false</enabled></I3>");
		CommunicationRootFolder.setRootFolder(root.getPath());
		CommunicationForI3FP.inI3FP = true;
		// If PATH_CONFIG does not begin with this root, the constants were fixed to another root
		// earlier, and the call fails here.
		assertTrue("the communication constants were fixed to another root before these tests: " + CommunicationConsts.PATH_CONFIG,
			CommunicationConsts.PATH_CONFIG.startsWith(root.getPath()));
		m_root = root;
		return root;
	}

	public static void write(File root, String path, String text) throws IOException
	{
		File file = new File(root, path);
		// Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
		// file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
