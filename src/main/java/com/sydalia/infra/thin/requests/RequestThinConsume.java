/*
 * Serves the consume service. The request body carries a timeout on its first line and one handled
 * key per following line. The reply is '0' when ThinConsumer finds no package in the SSL JVM, or
 * '1' followed by the package's own serialization. readInput must run before returnResult, because
 * it fills the two fields returnResult passes on.
 */
package com.sydalia.infra.thin.requests;

import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.infra.thin.core.server.ThinConsumer;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.LinkedList;

public class RequestThinConsume implements ServerClassInterface{
	public static final String SERVICE_ID = "in-thin-consume";
	private int m_timeout;
	private LinkedList<String> m_handledKeys;


	@Override
	public void serverClassFunction(ServerClassDataInterface data)
			throws Exception {
		readInput(data.getInputStream());
		returnResult(data.getOutputStream());
	}

	private void readInput(InputStream input) throws Exception {
		LineNumberReader reader = new EnhancedInputStream(input).getLineNumberReader();
		String timeout = reader.readLine();
		// A missing or non-numeric first line throws a NumberFormatException here, and no reply
		// byte is written.
		m_timeout =  Integer.parseInt(timeout);
		m_handledKeys = new LinkedList<String>();
		// Collects the remaining lines in order until end of stream, duplicates included. A body
		// with only the timeout line gives an empty list.
		while(true){
			String line = reader.readLine();
			if(line == null){
				return;
			}
			m_handledKeys.add(line);
		}
	}

	private void returnResult(OutputStream output) throws Exception {
		ThinConsumer consumer = new ThinConsumer();
		ThinPackage data = consumer.getDataInSslJvm(m_timeout, m_handledKeys);
		// A null result means no package was available.
		if(data == null){
			output.write('0');
			return;
		}
		output.write('1');
		data.write(output);
	}
}
