/*
 * Tests the step that writes i3fp.xml from setup.xml and listener_ports.xml. The step resolves
 * infra paths from the working folder, so runStep starts a child JVM in a temporary root, with
 * main as its entry point. The test then parses the file the child wrote. Both tests write the two
 * input files first, and the second test runs the step twice over the same root.
 */
package com.sydalia.infra.i3focalpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydalia.infra.communication.core.client.SiteConfiguration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main server's first step: i3fp.xml made from setup.xml and listener_ports.xml. The step
 * reads infra/setup.xml relative to the working folder, so it runs in a JVM started in a
 * temporary install root.
 */
public class I3fpXmlJobTest
{
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	/**
	 * Run in the install root by the test.
	 */
	public static void main(String[] args) throws Exception
	{
		// Only the file-writing step runs. Any exception makes the child JVM exit non-zero, which
		// runStep reports.
		SiteConfiguration.createI3fpXml();
	}

	private void write(String path, String text) throws Exception
	{
		File file = new File(m_root.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private Element runStep() throws Exception
	{
		File log = new File(m_root.getRoot(), "step.log");
		// The child gets this JVM's java binary and classpath, runs in the temporary root, and
		// sends both output streams to one log.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
				System.getProperty("java.class.path"), I3fpXmlJobTest.class.getName()).directory(m_root.getRoot()).redirectErrorStream(true)
				.redirectOutput(log).start();
		// If the step has not ended after 120 seconds it is killed, so a hung child cannot stall
		// the build.
		if (!process.waitFor(120, TimeUnit.SECONDS))
		{
			process.destroyForcibly();
			fail("the step did not end");
		}
		// The log text is the failure message, so a non-zero exit shows what the child printed.
		assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), 0, process.exitValue());
		return new SAXBuilder().build(new File(m_root.getRoot(), "infra/listener/etc/i3fp.xml")).getRootElement();
	}

	@Test
	public void i3fpXmlTakesTheFirstInfrastructurePortAndTheLowercasedNames() throws Exception
	{
		write("infra/setup.xml", "<setup><host-name>FpHost</host-name><full-host-name>FpHost.Example.COM</full-host-name>"
				+ "<tomcat-port>8080</tomcat-port><tomcat-shutdown-port>8005</tomcat-shutdown-port><listener-ports/></setup>");
		write("infra/listener/etc/listener_ports.xml", "<root><ports><IN><port>0</port><port>20702</port><port>20703</port></IN>"
				+ "<OR><port>20900</port></OR></ports></root>");

		Element i3fp = runStep();
		// The address is the full host name and local-machine is the host name, both lowercased.
		// The port expected is 20702, the first IN port after the 0.
		assertEquals("fphost.example.com", i3fp.getChildText("address"));
		assertEquals("fphost", i3fp.getChildText("local-machine"));
		assertEquals("20702", i3fp.getChildText("port"));
		assertEquals("true", i3fp.getChildText("is-i3fp"));
	}

	@Test
	public void anExistingI3fpXmlIsKeptAndTheFullNameFallsBackToTheHostName() throws Exception
	{
		write("infra/setup.xml", "<setup><host-name>Solo</host-name><tomcat-port>8080</tomcat-port><tomcat-shutdown-port>8005</tomcat-shutdown-port><listener-ports/></setup>");
		write("infra/listener/etc/listener_ports.xml", "<root><ports><IN><port>20702</port></IN></ports></root>");
		// Without a full-host-name, the address falls back to the lowercased host name.
		assertEquals("solo", runStep().getChildText("address"));

		write("infra/listener/etc/listener_ports.xml", "<root><ports><IN><port>30000</port></IN></ports></root>");
		// The second run sees port 30000 but still reports 20702, so the i3fp.xml from the first
		// run is kept, not rewritten.
		assertEquals("20702", runStep().getChildText("port"));
	}
}
