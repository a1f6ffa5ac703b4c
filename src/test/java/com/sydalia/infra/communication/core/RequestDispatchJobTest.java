/*
 * Starts the listener of product IN once for the class and writes an entries file that maps two
 * service ids to the nested TestHandler. The tests then send requests through Requestor,
 * ProgressRequestor or raw sockets and check what comes back. startListener sets m_root, m_server
 * and m_port, and every test reads them. writeEntries clears the MessageParms cache after each
 * rewrite so that the next lookup rereads the file. The entries test rewrites the file and then
 * restores it, and relay and the TIMEOUT test speak bytes directly to the listener port.
 */
package com.sydalia.infra.communication.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sydalia.infra.communication.CommTestInstall;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.PortsData;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.ProgressHandler;
import com.sydalia.shared.util.requests.progress.ProgressRequestor;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestMessageNotification;
import com.sydalia.shared.util.ui.ButtonType;
import com.sydalia.shared.util.ui.UiButtons;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A request sent to the listener of this JVM reaches the handler class its service id names in
 * the entries file: over a socket, or in the caller's JVM when the port is local.
 */
public class RequestDispatchJobTest
{
	/**
	 * Binary name of the nested handler, with its $ form; the entries file gives it as the
	 * classname for both test service ids, and the cache test compares against it.
	 */
	private static final String HANDLER = "com.sydalia.infra.communication.core.RequestDispatchJobTest$TestHandler";
	/**
	 * These three are set once by startListener, read by every test, and hold no per-test state.
	 */
	private static File m_root;
	private static PreciseServer m_server;
	private static int m_port;

	/**
	 * Maps the three request type names that the tests send to the classes that run them.
	 */
	public static class TestHandler extends ProgressHandler
	{
		public TestHandler() throws PssInternalException
		{
		}

		@Override
		protected void fillRequestsTable() throws PssInternalException
		{
			addRequestType("echo", Echo.class);
			addRequestType("count", Count.class);
			addRequestType("ask", Ask.class);
		}
	}

	public static class Echo implements InterfaceRequestXml
	{
		/**
		 * Copies the text child of the request into an echo element, so a reply reading "hello"
		 * proves that the request data arrived intact.
		 */
		public void doWork(Element request, Element response) throws Throwable
		{
			response.addContent(new Element("echo").setText(request.getChildText("text")));
		}

		public InputStream getReturnedStream() throws Throwable
		{
			// Returns no stream, so the answer is only the XML response.
			return null;
		}
	}

	/**
	 * Opens progress with the values 0 and 4, then advances it by 1 four times with 100 ms pauses.
	 * The request therefore runs for about 400 ms before it writes counted=4.
	 */
	public static class Count extends GuiApiProgress
	{
		public void performRequest(Element request, Element response) throws Throwable
		{
			updateProgress(this, 0, 4, "start");
			for (int i = 0; i < 4; i++)
			{
				Thread.sleep(100);
				updateProgress(this, 1, "step");
			}
			response.addContent(new Element("counted").setText("4"));
		}
	}

	public static class Ask extends GuiApi
	{
		public void performRequest(Element request, Element response) throws Throwable
		{
			UiButtons buttons = new UiButtons();
			buttons.add(ButtonType.OK);
			buttons.add(ButtonType.ABORT);
			// Sends a notification with message code 4242 and the OK and ABORT buttons; the button
			// comes back from the requesting side, where the test maps code 4242 to a button with
			// setButtonForError.
			ButtonType pressed = signalUserAction(new NotifyRequestMessageNotification(buttons, new UiMessage(4242, "go on?")), null).getButton();
			// The pressed element is added before any abort, so it is in the response in both
			// cases.
			response.addContent(new Element("pressed").setText(pressed.toString()));
			// On ABORT the request signals an abort, and the test then looks for the GuiApi.ABORT
			// attribute on the response.
			if (pressed.equals(ButtonType.ABORT))
				signalProcessAbort(new CommunicationException("stopped by the user"));
		}
	}

	/**
	 * Order matters: the root and the entries file must exist before the listener starts, and the
	 * port is read for the same product IN.
	 */
	@BeforeClass
	public static void startListener() throws Exception
	{
		m_root = CommTestInstall.root();
		writeTestEntries();
		m_server = new PreciseServer("IN");
		m_server.startListeners();
		m_port = new PortsData().getProductPort("IN");
	}

	@AfterClass
	public static void stopListener() throws Exception
	{
		// Runs once after every test of the class so the listener port is released.
		m_server.stopListeners();
	}

	/**
	 * Wraps the entries in the IN root element and clears the MessageParms cache; without the
	 * clear, lookups would keep the previously read entries.
	 */
	private static void writeEntries(String entries) throws Exception
	{
		CommTestInstall.write(m_root, "infra/listener/etc/entries/IN.xml", "<IN>" + entries + "</IN>");
		MessageParms.clearCache();
	}

	/**
	 * Sends one echo request carrying the text "hello" to the IN port on the given host and
	 * returns the first response; encrypt decides whether the request goes out encrypted.
	 */
	private static Element echo(String serviceId, String host, boolean encrypt) throws Exception
	{
		Requestor requestor = new Requestor(serviceId, host, m_port);
		requestor.setEncryption(encrypt);
		requestor.addRequest("echo", new Element("data").addContent(new Element("text").setText("hello")));
		requestor.sendRequests();
		return requestor.getFirstResponse();
	}

	@Test
	public void requestReachesItsHandlerOverTheSocketAndInTheLocalJvm() throws Exception
	{
		// 127.0.0.2 is not this machine's address for the communication, so the socket is used;
		// 127.0.0.1 with a port of this JVM runs the request through the local pipe.
		assertEquals("hello", echo("in-comm-test", "127.0.0.2", true).getChildText("echo"));
		assertEquals("hello", echo("in-comm-test", "127.0.0.1", true).getChildText("echo"));
	}

	@Test
	public void requestsSentAgainKeepTheirData() throws Exception
	{
		// Sending the same Requestor twice must keep the request data; the response read
		// afterwards comes from the second send.
		Requestor requestor = new Requestor("in-comm-test", "127.0.0.2", m_port);
		requestor.addRequest("echo", new Element("data").addContent(new Element("text").setText("hello")));
		requestor.sendRequests();
		requestor.sendRequests();
		assertEquals("hello", requestor.getFirstResponse().getChildText("echo"));
	}

	@Test
	public void progressRequestIsPolledToItsEndAndAsksTheUser() throws Exception
	{
		// A session is started before any request, and each request gets its own id ("1", "2",
		// "3").
		ProgressRequestor requestor = new ProgressRequestor("in-comm-test");
		requestor.setOutput(null);
		requestor.sendStartSessionRequest();
		Element counted = requestor.sendRequest("count", new Element("data"), "1", true).getChild("response");
		assertEquals("4", counted.getChildText("counted"));

		requestor.setButtonForError(4242, ButtonType.OK);
		// "Ok" is the text that ButtonType.OK gives when Ask writes it into the pressed element.
		assertEquals("Ok", requestor.sendRequest("ask", new Element("data"), "2", true).getChild("response").getChildText("pressed"));
		requestor.setButtonForError(4242, ButtonType.ABORT);
		Element aborted = requestor.sendRequest("ask", new Element("data"), "3", true).getChild("response");
		assertNotNull(aborted.getAttributeValue(GuiApi.ABORT));
	}

	@Test
	public void clearTextIsRefusedUnlessTheEntryAllowsIt() throws Exception
	{
		// in-comm-open carries clear-text-allowed, so an unencrypted echo succeeds; in-comm-test
		// lacks it, so the same call must throw.
		assertEquals("hello", echo("in-comm-open", "127.0.0.2", false).getChildText("echo"));
		try
		{
			echo("in-comm-test", "127.0.0.2", false);
			fail("an entry without clear-text-allowed must refuse clear text");
		}
		catch (PssInternalException e)
		{
			// The whole message chain serves as the assertion text and is searched for
			// "unencrypted".
			assertTrue(PssInternalException.getMessageStackTrace(e, false), PssInternalException.getMessageStackTrace(e, false).contains("unencrypted"));
		}
	}

	@Test
	public void entriesFileAnswersUntilTheCacheIsCleared() throws Exception
	{
		// An id that is in the entries file resolves to its classname; an id found nowhere throws
		// CommunicationException.
		assertEquals(HANDLER, new MessageParms("in-comm-test").getClassName());
		try
		{
			new MessageParms("in-comm-unknown");
			fail("an id in no table and no entries file is an error");
		}
		catch (CommunicationException e)
		{
		}

		// Only the class name is compared, since no request is sent to this handler.
		String other = "com.sydalia.infra.communication.services.PongServer";
		CommTestInstall.write(m_root, "infra/listener/etc/entries/IN.xml",
			"<IN><in-comm-test type=\"CLASS\"><classname>" + other + "</classname><trace>true</trace></in-comm-test></IN>");
		// The file is rewritten but the cache is not cleared, so the old classname is still
		// answered; after clearCache the new entry is read.
		assertEquals(HANDLER, new MessageParms("in-comm-test").getClassName());
		MessageParms.clearCache();
		MessageParms parms = new MessageParms("in-comm-test");
		assertEquals(other, parms.getClassName());
		// <trace>true</trace> sets both trace flags; the missing clear-text-allowed element leaves
		// clear text refused.
		assertTrue(parms.isTraceSet() && parms.isTraceOn() && !parms.isClearTextAllowed());
		// Restores both ids (and clears the cache) so that tests run after this one see the usual
		// entries.
		writeTestEntries();
	}

	/**
	 * Sends the header to the listener for the product XX, whose port is a socket of this test that
	 * answers "relayed"; returns all the listener wrote back.
	 */
	private static String relay(String header) throws Exception
	{
		// Port 0 lets the system pick a free loopback port, and a backlog of 1 is enough for the
		// single relayed connection. The port is written into port_XX.xml so the listener can find
		// product XX there.
		try (ServerSocket product = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			CommTestInstall.write(m_root, "infra/listener/etc/port_XX.xml", "<root><port>" + product.getLocalPort() + "</port></root>");
			// Plays product XX: it reads the header up to the blank line, then writes a fixed 200
			// answer whose body is "relayed". Errors are swallowed so the thread always ends.
			Thread answer = new Thread(() -> {
				try (Socket s = product.accept())
				{
					InputStream in = s.getInputStream();
					String got = "";
					while (!got.endsWith("\r\n\r\n") && got.length() < 10000)
						got += (char) in.read();
					s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\nrelayed".getBytes(StandardCharsets.UTF_8));
				}
				catch (Exception e)
				{
				}
			});
			answer.start();
			// Writes the header to the IN listener and reads until the listener closes the socket.
			// The 10 s timeout turns a stalled answer into a failure instead of a hang.
			try (Socket client = new Socket("127.0.0.1", m_port))
			{
				client.setSoTimeout(10000);
				client.getOutputStream().write(header.getBytes(StandardCharsets.UTF_8));
				ByteArrayOutputStream got = new ByteArrayOutputStream();
				client.getInputStream().transferTo(got);
				return got.toString("UTF-8");
			}
			finally
			{
				// Waits at most 10 s for the answering thread, so the test cannot hang on it.
				answer.join(10000);
			}
		}
	}

	@Test
	public void requestForAnotherProductIsRelayedToItsPort() throws Exception
	{
		// The path starts with /XX, the product whose port relay has just set up, so the listener
		// must forward the request and pass the answer back.
		String answer = relay("GET /XX/page HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(answer, answer.endsWith("relayed"));
	}

	@Test
	public void questionMarkInALaterHeaderLineLeavesTheRequestLineAlone() throws Exception
	{
		// The only '?' is in the Referer line, and the request line must still be read as /XX/page
		// for the request to be relayed.
		String answer = relay("GET /XX/page HTTP/1.1\r\nReferer: http://localhost/list?page=2\r\n\r\n");
		assertTrue(answer, answer.endsWith("relayed"));
	}

	@Test
	public void emptyTimeoutInTheQueryTakesTheDefault() throws Exception
	{
		// the bytes a client sends for an echo request, then sent again with an empty TIMEOUT
		byte[] sent;
		try (ServerSocket capture = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			capture.setSoTimeout(10000);
			// This client never gets an answer from the capture socket, so its exceptions are
			// ignored; the join below is bounded by 10 s.
			Thread client = new Thread(() -> {
				try
				{
					Requestor requestor = new Requestor("in-comm-open", "127.0.0.1", capture.getLocalPort());
					requestor.setEncryption(false);
					requestor.addRequest("echo", new Element("data").addContent(new Element("text").setText("hello")));
					requestor.sendRequests();
				}
				catch (Exception e)
				{
				}
			});
			client.start();
			try (Socket s = capture.accept())
			{
				InputStream in = s.getInputStream();
				String header = "";
				while (!header.endsWith("\r\n\r\n"))
					header += (char) in.read();
				// Takes the text after "Content-length: " (16 chars) up to the next CRLF; for
				// example, "Content-length: 123\r\n" gives 123 body bytes to read.
				String length = header.substring(header.indexOf("Content-length: ") + 16);
				byte[] body = in.readNBytes(Integer.parseInt(length.substring(0, length.indexOf("\r\n"))));
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				// Only the TIMEOUT value is emptied, for example TIMEOUT=30000 becomes TIMEOUT=,
				// and the body is kept unchanged.
				request.write(header.replaceFirst("TIMEOUT=[0-9]*", "TIMEOUT=").getBytes(StandardCharsets.UTF_8));
				request.write(body);
				sent = request.toByteArray();
			}
			client.join(10000);
		}
		// Replays the edited bytes to the real listener, which must use its default timeout and
		// still answer the echo.
		try (Socket s = new Socket("127.0.0.1", m_port))
		{
			s.setSoTimeout(10000);
			s.getOutputStream().write(sent);
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			s.getInputStream().transferTo(got);
			assertTrue(got.toString("UTF-8"), got.toString("UTF-8").contains("<echo>hello</echo>"));
		}
	}

	/**
	 * Both ids map to TestHandler; only in-comm-open has clear-text-allowed.
	 */
	private static void writeTestEntries() throws Exception
	{
		writeEntries("<in-comm-test type=\"CLASS\"><classname>" + HANDLER + "</classname></in-comm-test>"
			+ "<in-comm-open type=\"CLASS\"><classname>" + HANDLER + "</classname><clear-text-allowed/></in-comm-open>");
	}
}
