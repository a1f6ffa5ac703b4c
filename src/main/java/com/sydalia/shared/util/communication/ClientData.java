package com.sydalia.shared.util.communication;

import com.sydalia.infra.communication.core.client.ConnectorInputStream;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;

/**
 * 
 * 
 * @precise.simpleApi
 * 
 *                    Used by requestors both in sending and receiving. You
 *                    pass a ClientData object to a requestor and it returns a
 *                    ClientData result.
 */
public class ClientData {
	protected InputStream theInputStream;
	protected Document theDocument;
	/**
	 * Default application version. A constructor argument of 0 keeps this value.
	 */
	protected int theAppVer = 100;

	boolean isResponse;

	private InputStream returnedInputStream;
	private int returnedXmlLen;

	private boolean gotReturnedXml = false;
	private boolean gotReturnedIS = false;
	private Document returnedXml;
	private boolean isLocal;
	private String actionMessage;

	/**
	 * 
	 * @precise.simpleApi
	 * 
	 *                    Construct a ClientData with a data XML document and
	 *                    data InputStream.
	 */
	public ClientData(Document doc, InputStream in, int appVersion) {
		init(doc, in, appVersion);
	}

	/**
	 * 
	 * @precise.simpleApi
	 * 
	 *                    Construct a ClientData with a data InputStream only.
	 */
	public ClientData(InputStream in, int appVersion) {
		init(null, in, appVersion);
	}

	/**
	 * 
	 * @precise.simpleApi
	 * 
	 *                    Construct a ClientData with a data XML document only.
	 */
	public ClientData(Document doc, int appVersion) {
		init(doc, null, appVersion);
	}

	/**
	 * 
	 * @precise.simpleApi
	 * 
	 *                    Construct a ClientData with a data XML document and
	 *                    data InputStream.
	 */
	public ClientData(Document doc, InputStream in) {
		init(doc, in, 0);
	}

	/**
	 * 
	 * @precise.simpleApi
	 * 
	 *                    Construct a ClientData with a data InputStream only.
	 */
	public ClientData(InputStream in) {
		init(null, in, 0);
	}

	/**
	 * 
	 * @precise.simpleApi
	 * 
	 *                    Construct a ClientData with a data XML document only.
	 */
	public ClientData(Document doc) {
		init(doc, null, 0);
	}

	/**
	 * Response side: inInLen is the byte length of the XML at the head of the stream. Local
	 * streams are wrapped in ConnectorInputStream.
	 */
	ClientData(boolean isLocal, int inInLen, InputStream in, String actionMessage) {
		this.isLocal = isLocal;
		this.returnedXmlLen = inInLen;
		this.actionMessage = actionMessage;

		if (this.isLocal) {
			this.returnedInputStream = new ConnectorInputStream(in);
		} else {
			this.returnedInputStream = in;
		}
	}

	private void init(Document doc, InputStream in, int appVersion) {
		isResponse = false;
		theInputStream = in;
		theDocument = doc;

		if (appVersion != 0) {
			theAppVer = appVersion;
		}
	}

	/**
	 * 
	 * @return The XML document you passed to the constructor.
	 */
	public Document getXml() {
		return theDocument;
	}

	InputStream getInputStream() {
		return theInputStream;
	}

	/**
	 * 
	 * @precise.simpleApi
	 * 
	 * @return The return XML document. This should be called only after
	 *         receiving the result.
	 * 
	 * @throws CommunicationException
	 */
	public Document getReturnedXml() throws CommunicationException {

		// Before there is a response, the "returned" XML is the request document itself.
		if (!isResponse) {
			return theDocument;
		}

		// The XML is read once and kept. It shares the stream with the raw data, so it must be
		// taken before the stream is handed out.
		if (gotReturnedXml) {
			return returnedXml;
		}

		if (gotReturnedIS) {
			throw new CommunicationException("method getReturnedXml must be called before method "
					+ "getReturnedInputStream of ClientData Object");
		}

		gotReturnedXml = true;

		// A length of 0 means the response has no XML. Null is returned and the stream is not
		// touched.
		if (returnedXmlLen == 0) {
			returnedXml = null;
			return returnedXml;
		}

		try {
			return realGetReturnedXml();
		} catch (CommunicationException e) {
			throw new CommunicationException(actionMessage, e);
		}
	}

	private Document realGetReturnedXml() throws CommunicationException {
		// read may return fewer bytes than asked, so this loops until exactly returnedXmlLen bytes
		// arrive. EOF before that is an error, and bytes after that stay in the stream.
		byte[] buffer = new byte[returnedXmlLen];
		int amount;
		for (int gotSoFar = 0; gotSoFar < returnedXmlLen; gotSoFar += amount) {
			try {
				amount = returnedInputStream.read(buffer, gotSoFar, returnedXmlLen - gotSoFar);
			} catch (IOException e) {
				throw new CommunicationException("ioerror while getting xml result buffer", e);
			}
			if (amount == -1) {
				throw new CommunicationException("got eof before reaching to xml data end. got only " + gotSoFar
						+ " bytes out of " + returnedXmlLen);
			}
		}

		try {
			returnedXml = new XmlBuilder(new ByteArrayInputStream(buffer)).getDocument();
		} catch (PssInternalException e) {
			throw new CommunicationException("JDOM error in build xml from result", e);
		}
		// The DOCTYPE is dropped from the parsed result.
		returnedXml.setDocType(null);
		return returnedXml;
	}

	/**
	 * Get the result data in an InputStream. You will have read the stream
	 * yourself. You simply use the stream yourself. Don't close it, don't try
	 * to reset it.
	 * 
	 * @precise.simpleApi
	 * 
	 * @return InputStream with the result response.
	 * 
	 * @throws CommunicationException
	 */
	public InputStream getReturnedInputStream() throws CommunicationException {

		if (!isResponse) {
			return theInputStream;
		}

		// From here on getReturnedXml throws, unless the XML was already read.
		gotReturnedIS = true;
		return returnedInputStream;
	}

	int getVersion() {
		return theAppVer;
	}

}
