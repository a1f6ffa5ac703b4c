/*
 * Service handler registered under "in-lm": it takes the request XML, builds an LC from it, calls
 * getFromDB and returns that object's document as the reply. Any PssInternalException is logged
 * with code 1001300 and answered with a response document holding an error code and description.
 */
package com.sydalia.shared.lm;

import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Document;
import org.jdom.Element;

public class LM implements ServerClassInterface {
	public static final String SERVICE_ID = "in-lm";

	public void serverClassFunction(ServerClassDataInterface data)
			throws CommunicationException {
		Document doc = data.getXml();
		Document resp = doWork(doc);
		data.putXml(resp);

	}

	private Document doWork(Document doc) {
		try {
			LC lc = new LC(doc);
			lc.getFromDB();
			return lc.toDocument();
		}catch (PssInternalException e) {
			LCLogger.logError(e, "1001300");
			return errorGenerate(e);
		}
	}
	
	/**
	 * Code defaults to "1" when the exception's error number is 0, and the description defaults to
	 * "general error" when the message is null.
	 */
	private Document errorGenerate(PssInternalException e) {
		Element code = new Element("code");
		code.setText("1");
		if (e.getErrorNumber() != 0) {
			code.setText(String.valueOf(e.getErrorNumber()));
		} 
		Element desc = new Element("description");
		desc.setText("general error");
		if (e.getMessage() != null) {
			desc.setText(e.getMessage());
		}
		Element error = new Element("error");
		error.addContent(code);
		error.addContent(desc);
		Element main = new Element("response");
		main.addContent(error);
		Document doc = new Document(main);
		return doc;
	}
}
