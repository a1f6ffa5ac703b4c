/*
 * Delivers a parallel request to the session tracker. Inside I3FP it updates the singleton
 * directly; elsewhere it wraps the request's XML in a "main" element and sends it as a "parallel"
 * request.
 */
package com.sydalia.infra.setup.core.parallel;

import com.sydalia.shared.communication.CommunicationForI3FP;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;

import org.jdom.Element;

public class ParallelNotifier {
	public void update(ParallelRequest information) throws PssInternalException {
		if (CommunicationForI3FP.inI3FP) {
			ParallelSessions.getInstance().update(information);
		}
		else {
			Requestor requestor = new Requestor("in-setup-simple");
			Element main = new Element("main");
			main.addContent(information.toXml());
			requestor.addRequest("parallel", main);
			requestor.sendRequests();
		}
	}
}
