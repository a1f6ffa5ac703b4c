/*
 * Creates a new session whose lifetime comes from the handler's session TTL and returns its id
 * inside a "session-id" element. That element is either added to the XML response or printed to
 * the output stream. The handler arrives through setExtendedData, which must run before either
 * path, or allocateSession fails on a null handler.
 */
package com.sydalia.shared.util.requests.progress.session;

import com.sydalia.shared.util.requests.Handler;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.requests.RequestExtendedData;
import com.sydalia.shared.util.requests.RequestExtendedDataInterface;
import com.sydalia.shared.util.session.Session;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

public class RequestSessionStart implements InterfaceRequestXml, RequestExtendedDataInterface, InterfaceRequestStreaming {

	public static final String REQUEST_CODE = "__session_start";
	private Handler m_handler;

	@Override
	public void doWork(Element request, Element response) throws Exception {
		response.addContent(allocateSession());
	}

	@Override
	public void setExtendedData(RequestExtendedData data) {
		m_handler = data.getHandler();
	}

	@Override
	public InputStream getReturnedStream() throws Exception {
		return null;
	}

	@Override
	public void writeStreamingResult(Element request, PrintStream output) throws Throwable {
		new XmlPrinter(allocateSession()).print(output);
	}

	private Element allocateSession() {
		// Each call allocates a fresh session, so running both doWork and writeStreamingResult
		// would create two sessions.
		Session session = new Session(m_handler.getSessionTtlMillis());

		Element result = new Element("session-id");
		result.setText(session.getId());
		return result;
	}
}
