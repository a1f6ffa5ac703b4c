/*
 * Sends a newline-joined text input to a service on a given database server and keeps the reply as
 * a string. The message code is the lowered product code followed by a suffix. The reply and a
 * description of the target are stored in fields. getReader and getTargetDescription therefore
 * read state left by the last sendRequest call. Before any send, the description is null and
 * getReader fails with an InfraException.
 */
package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class SdkCommunicationRequestor {

	private String m_input;
	private String m_targetDescription;
	private String m_result;

	/**
	 * With no variables, the literal "none" is sent as input.
	 */
	public SdkCommunicationRequestor() {
		m_input = "none";
	}

	/**
	 * Joins the variables with newlines and no trailing newline: {"a","b"} gives "a\nb", and an
	 * empty array gives "".
	 */
	public SdkCommunicationRequestor(String[] vars) {
		m_input = "";
		for (int i = 0; i < vars.length; i++) {
			if (m_input.length() > 0) {
				m_input += "\n";
			}
			m_input += vars[i];
		}
	}

	public String sendRequest(String productCode, String messageCodeSuffix, DbServer server) throws PssInternalException {
		try {
			// The logged name joins the raw product code and suffix, while the request itself uses
			// the lowered product code.
			SdkLogger.fine("input stream to service :" + productCode + messageCodeSuffix + ": " + m_input);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(m_input.getBytes("UTF-8"));
			ClientData data = new ClientData(byteIn);
			ClientRequestor requestor = getRequestor(productCode, messageCodeSuffix, server);
			data = requestor.sendAndReceive(data);
			// The reply is kept so that getReader can read it later.
			m_result = new EnhancedInputStream(data.getReturnedInputStream()).loadToString();
			SdkLogger.fine("result from " + m_targetDescription + ":\n" + m_result);		
			return m_result;
		} catch (Exception e) {
			// Any failure, including an InfraException from getRequestor, is wrapped again here.
			throw new InfraException(e, "error in sendRequestInputStream  " + productCode + messageCodeSuffix);
		}
	}
	
	private ClientRequestor getRequestor(String productCode, String messageCodeSuffix, DbServer server) throws PssInternalException {
		String msgCode = EnhancedString.lower(productCode) + messageCodeSuffix;
		// Set before the requestor is built, so after a creation failure it holds only the message
		// code part.
		m_targetDescription = "running (" + msgCode  + ") ";
		try {
			// The request is routed by a path built from the server id.
			ClientRequestor requestor = new ClientRequestor(msgCode, "/server_id/" + server.getId());
			m_targetDescription += "on server " + server.getName();
			return requestor;
		} catch (CommunicationException e) {
			throw new InfraException(e, "error creating requestor");
		}
	}

	public String getTargetDescription() {
		return m_targetDescription;
	}
	
	/**
	 * Reads the reply of the last sendRequest; without one, the null result raises an exception
	 * that is wrapped below.
	 */
	public LineNumberReader getReader() throws PssInternalException {
		try {
			InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(m_result.getBytes("UTF-8")), "UTF-8");
			return new LineNumberReader(reader);
		} catch (Exception e) {
			throw new InfraException(e, "failed creating reader");
		}
	}

}
