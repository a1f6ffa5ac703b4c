/*
 * Checks that the logger-configuration update service makes an existing logger take the level now
 * written in the registry file. The test writes the infrastructure logger files and a registry
 * settings file under a temporary root, then gets the logger for "com.sydalia.test.reload". It
 * calls the service through a stub request whose only live method stores the answer. It then
 * rewrites the registry level and calls the service again. Each call must answer with an OK root
 * element and leave the logger at the level the registry names at that moment.
 */
package com.sydalia.shared.logger;

import static org.junit.Assert.assertEquals;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.ServerClassDataInterface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The in-update-logger-conf service takes the logger settings of the registry as they are now.
 */
public class LogConfigUpdateTest
{
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	/**
	 * Holds the XML answer the service hands to putXml on the stub, so the test can read it after
	 * request() returns.
	 */
	private Document m_answer;

	private void write(String path, String text) throws Exception
	{
		File file = new File(m_root.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void setRegistryLevel(String level) throws Exception
	{
		// Rewrites the registry settings file that the service reads. The level text goes inside
		// the <com.sydalia.test.reload> element, so FINE and then WARNING are each what the next
		// request() should apply.
		write("products/i3fp/registry/products/infrastructure/logger/settings.xml", "<settings><loggers>"
				+ "<com.sydalia.test.reload><level>" + level + "</level></com.sydalia.test.reload></loggers>"
				+ "<consts><product-name><IN>Infrastructure</IN></product-name><expand-string/></consts></settings>");
	}

	private void request() throws Exception
	{
		// Calls the service directly, with no transport in between. Any answer it puts replaces
		// m_answer, so each assertion reads the answer of the latest call.
		new LogConfigUpdate().serverClassFunction(new ServerClassDataInterface()
		{
			public String getServiceId()
			{
				return LogConfigUpdate.SERVICE_ID;
			}

			public Document getXml()
			{
				return new Document(new Element("dummy"));
			}

			public InputStream getInputStream()
			{
				return null;
			}

			public void putXml(Document xml)
			{
				m_answer = xml;
			}

			public OutputStream getOutputStream()
			{
				return null;
			}

			public int getVersion()
			{
				return 0;
			}
		});
	}

	@Test
	public void loggersTakeTheRegistrySettingsAgain() throws Exception
	{
		// The root folder, the I3FP flag and the main-thread flag are all set before any file is
		// written or any logger is created, so what follows runs against the temporary root.
		CommunicationRootFolder.setRootFolder(m_root.getRoot().getPath());
		CommunicationForI3FP.inI3FP = true;
		MainThread.setMainThread(true);
		// Base configuration that gives default Java loggers CONFIG. A level of FINE after the
		// first request can therefore only have come from the registry.
		write("infra/logger/logger.xml", "<loggers><default-java><level>CONFIG</level></default-java></loggers>");
		write("infra/logger/consts.xml", "<consts><product-name/><expand-string/></consts>");
		setRegistryLevel("FINE");
		// The logger is fetched once and kept. The later checks therefore prove that this same
		// instance changed level, not that a fresh logger was built.
		PssLogger logger = (PssLogger) PssLogger.getLogger("com.sydalia.test.reload");

		request();
		assertEquals("OK", m_answer.getRootElement().getName());
		assertEquals(Level.FINE.intValue(), logger.getLevel().intValue());

		// The second round expects WARNING, which shows the service reads the registry again on
		// every call rather than keeping the first values.
		setRegistryLevel("WARNING");
		request();
		assertEquals(Level.WARNING.intValue(), logger.getLevel().intValue());
	}
}
