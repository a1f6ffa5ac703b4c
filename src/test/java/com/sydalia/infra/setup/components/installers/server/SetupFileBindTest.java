/*
 * Tests SetupFile on files in a temporary folder. The bind address and listener port are read from
 * setup.xml text, and the text getContent returns is written to a second file and parsed again to
 * show both values survive. The last test starts the main server and sends a bind-update request
 * to its localhost server. It then reads the install's own setup file to check the bind element
 * and an unrelated element.
 */
package com.sydalia.infra.setup.components.installers.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.i3focalpoint.MainServerTestSupport;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The listener binds to the address setup.xml holds; the element survives a rewrite of the file and
 * its absence means every address. A server's listener keeps the bind that bind-update sends it.
 */
public class SetupFileBindTest
{
	/**
	 * The listener port sits under listener-ports/ports/IN/port; getPort must return 2702 from it.
	 */
	private static final String PORTS = "<listener-ports><ports><IN><port>2702</port></IN></ports></listener-ports>";

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	private SetupFile load(String name, String content) throws Exception
	{
		// Each call writes a new file, so names must differ within one test, because
		// TemporaryFolder.newFile fails on a name already used.
		File file = m_folder.newFile(name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return new SetupFile(file.getPath());
	}

	@Test
	public void bindAddressIsReadAndWrittenBack() throws Exception
	{
		SetupFile setupFile = load("setup.xml", "<setup><brand>b</brand>" + PORTS + "<bind>host1.example</bind></setup>");
		assertEquals("host1.example", setupFile.getBindListenerAddress());
		assertEquals(2702, setupFile.getPort());

		// The content goes through a fresh file and a new SetupFile, so this checks the written
		// form and not the object already loaded.
		SetupFile rewritten = load("rewritten.xml", setupFile.getContent());
		assertEquals("host1.example", rewritten.getBindListenerAddress());
		assertEquals(2702, rewritten.getPort());
	}

	@Test
	public void noBindElementMeansAllAddresses() throws Exception
	{
		SetupFile setupFile = load("setup.xml", "<setup><brand>b</brand>" + PORTS + "</setup>");
		assertNull(setupFile.getBindListenerAddress());
		SetupFile rewritten = load("rewritten.xml", setupFile.getContent());
		assertNull(rewritten.getBindListenerAddress());
	}

	@Test
	public void bindUpdateKeepsTheAddressInTheListenersSetupFileAndEmptyRemovesIt() throws Exception
	{
		MainServerTestSupport.start();
		// Loads the server named localhost under the proxy with id 0; its full name is sent as the
		// bind address.
		DbServer server = DbServer.loadByProxyAndName(DbProxy.loadById(0, true), "localhost", false, true);
		sendUpdateBind(server, server.getFullName());
		Element setup = new XmlBuilder(SetupFile.SETUP_FILE_PATH).getRoot();
		// Writing bind must keep the other elements of the file, such as tomcat-port, and the port
		// SetupFile reads must still be the main server's.
		assertEquals("localhost", setup.getChildText(SetupFile.ELEMENT_BIND));
		assertEquals("20080", setup.getChildText("tomcat-port"));
		assertEquals(MainServerTestSupport.PORT, new SetupFile().getPort());

		// An empty address leaves getBindListenerAddress null while tomcat-port keeps its value.
		sendUpdateBind(server, "");
		assertNull(new SetupFile().getBindListenerAddress());
		assertEquals("20080", new XmlBuilder(SetupFile.SETUP_FILE_PATH).getRoot().getChildText("tomcat-port"));
	}

	// as InstallerServerIndications.sendUpdateBind sends it
	private static void sendUpdateBind(DbServer server, String address) throws Exception
	{
		// The root name is arbitrary; only the bind child carries the address, and an empty text
		// is sent as is.
		Element data = new Element("dummy");
		data.addContent(new Element("bind").setText(address));
		Requestor requestor = new Requestor("in-setup-simple", server);
		requestor.addRequest("bind-update", data);
		requestor.sendRequests();
	}
}
