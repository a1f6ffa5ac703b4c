/*
 * Carries a request's XML document, optional input stream and application version, and also serves
 * as the reply holder. While isResponse is false, the getReturned methods just return the
 * request's own document and stream. Once it is true, the reply stream holds returnedXmlLen bytes
 * of XML at its front. getReturnedXml reads and parses those bytes and must be called before
 * getReturnedInputStream, which hands out the stream itself.
 */
package com.sydalia.shared.communication;

import com.sydalia.infra.communication.core.client.ConnectorInputStream;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;

public class ClientData  {

	protected InputStream theInputStream;
	protected Document theDocument;
	/**
	 * The default is 100; init keeps it when 0 is passed, so 0 means no version was given.
	 */
	protected int theAppVer = 100;
	boolean isResponse;

	private InputStream returnedInputStream;
	private int returnedXmlLen;
	private boolean gotReturnedXml = false, gotReturnedIS = false;
	private Document returnedXml;
	private boolean isLocal;
	private String actionMessage ;

	public ClientData(Document doc, InputStream in, int appVersion) {
		init(doc,in,appVersion);
	}
	public ClientData(InputStream in, int appVersion) {
		init(null,in,appVersion);
	}
	public ClientData(Document doc, int appVersion) {
		init(doc,null,appVersion);
	}
	public ClientData(Document doc, InputStream in) {
		init(doc,in,0);
	}	
	public ClientData(InputStream in) {
		init(null,in,0);
	}
	public ClientData(Document doc) {
		init(doc,null,0);
	}

	/**
	 * Reply-side constructor: len is the number of XML bytes at the head of the stream, and action
	 * prefixes errors raised while reading them; a local stream is wrapped in
	 * ConnectorInputStream.
	 */
	ClientData(boolean local , int len , InputStream in, String action){
		this.isLocal = local;
		this.returnedXmlLen = len;
		this.actionMessage = action ; 
		if (this.isLocal){
			returnedInputStream = new ConnectorInputStream(in);
		}
		else{
			returnedInputStream = in;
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

	public Document getXml() {
		return theDocument;
	}
	
	InputStream getInputStream() {
		return theInputStream;
	}
	
	/**
	 * The result is kept: the first call reads the stream, and later calls return the same
	 * document. A call after getReturnedInputStream throws, and a length of 0 gives null.
	 */
	public Document getReturnedXml() throws CommunicationException {
		if (!isResponse){
			return theDocument;
		}
		if (gotReturnedXml){
			return returnedXml;
		}
		
		if (gotReturnedIS){
			throw new CommunicationException("method getReturnedXml must be called before method getReturnedInputStream of ClientData Object");
		}
		gotReturnedXml = true;
		if (this.returnedXmlLen == 0){
			returnedXml = null;
			return returnedXml;
		}
		try {
			return realGetReturnedXml();
		} catch (CommunicationException e) {
			throw new CommunicationException(actionMessage ,e);
		}
	}
	
	private Document realGetReturnedXml() throws CommunicationException{
		if (this.returnedXmlLen < 0){
			throw new CommunicationException("invalid xml result length "+returnedXmlLen);
		}
		// Reads in chunks of at most 8192 bytes. For example, a length of 20000 takes reads of up
		// to 8192, 8192 and 3616 bytes and never asks past the XML, so the data after it stays in
		// the stream.
		int chunkSize = Math.min(this.returnedXmlLen, 8192);
		ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int gotSoFar = 0, amount;
		while (gotSoFar < returnedXmlLen){
			try {
				amount = returnedInputStream.read(chunk, 0, Math.min(chunkSize, this.returnedXmlLen - gotSoFar));
			} catch (IOException e) {
				throw new CommunicationException("ioerror while getting xml result buffer",e);
			}
			if (amount == -1){
				throw new CommunicationException("got eof before reaching to xml data end. got only "+gotSoFar+" bytes out of "+returnedXmlLen);
			}
			received.write(chunk, 0, amount);
			gotSoFar += amount;
		}
		try {
			returnedXml = new XmlBuilder(new ByteArrayInputStream(received.toByteArray())).getDocument();
		} catch (PssInternalException e) {
			throw new CommunicationException("JDOM error in build xml from result",e);
		}
		returnedXml.setDocType(null);
		return returnedXml;
	}

	public InputStream getReturnedInputStream() throws CommunicationException {
		if (!isResponse){
			return theInputStream;
		}
		// Marks the stream as handed out, so a later getReturnedXml call throws instead of
		// reading.
		gotReturnedIS = true;
		return returnedInputStream;
	}

	int getVersion() {
		return theAppVer;
	}
	
}
