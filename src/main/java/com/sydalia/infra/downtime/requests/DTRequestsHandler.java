/*
 * Service entry point for the in-downtime service: it reads the incoming XML document, runs each
 * request child in order through DTRequestHandler and returns a responses document. A successful
 * run ends with an error element whose code is 0. Any PssInternalException instead yields a
 * document holding only an error element, and responses already built are discarded. Requests that
 * ran before the failure are not undone here.
 */
package com.sydalia.infra.downtime.requests;

import com.sydalia.infra.downtime.DTLogger;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

public class DTRequestsHandler implements ServerClassInterface
{
	public static final String	SERVICE_ID	= "in-downtime";

	public void serverClassFunction(ServerClassDataInterface data) throws CommunicationException
	{
		Document in = data.getXml();
		Document out = doWork(in);
		data.putXml(out);
	}

	private Document doWork(Document in)
	{
		try
		{
			return handle(in);
		}
		catch (PssInternalException e)
		{
			// Only PssInternalException is turned into an error reply; other exceptions propagate
			// out of serverClassFunction.
			DTLogger.logWarning(e, "1001401");
			// generate generic error
			Element main = new Element("responses");
			Document doc = new Document(main);
			addError(main, e);
			return doc;
		}
	}

	private void addError(Element main, PssInternalException e)
	{
		String errorCode = "-1";
		// An error number of 0 means none was set, so it is reported as -1; a set number such as
		// 11147 is reported as "11147".
		if (e.getErrorNumber() != 0)
			errorCode = Integer.toString(e.getErrorNumber());

		Element error = new Element("error");
		main.addContent(error);
		error.addContent(new Element("code").setText(errorCode));
		error.addContent(new Element("description").setText(e.getMessage()));

	}

	private Document handle(Document in) throws PssInternalException
	{
		Element root = in.getRootElement();
		String name = root.getAttributeValue("name");
		if (name == null)
			throw new InfraException(null, "name attribute missing");

		// login-user-id must be present; it is passed to every request.
		String userId = XMLUtility.getChildTextMandatory(root, "login-user-id");

		// prepare out
		Element main = new Element("responses");
		Document result = new Document(main);
		main.setAttribute("name", name);

		// loop on requests
		loopOnRequests(root, main, userId);

		// The success marker is appended after all responses, so it is the last child.
		Element error = new Element("error");
		main.addContent(error);
		error.addContent(new Element("code").setText("0"));
		return result;
	}

	private void loopOnRequests(Element requests, Element result, String userId) throws PssInternalException
	{
		// Only direct children named request are processed, in document order; the first failure
		// stops the loop.
		Iterator requestsIterator = requests.getChildren("request").iterator();
		while (requestsIterator.hasNext())
		{
			Element request = (Element) requestsIterator.next();
			Element response = new DTRequestHandler(request, userId).handle();
			result.addContent(response);
		}
	}
}
