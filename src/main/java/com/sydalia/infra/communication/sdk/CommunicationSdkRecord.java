/*
 * Collects details of one communication service call and hands them to SdkRecord as a map of named
 * fields. Construction records the start on both the local clock and I3Time. Setters and the byte
 * counters are filled in while the call runs. getFields computes the elapsed time from the local
 * start and builds the map.
 */
package com.sydalia.infra.communication.sdk;

import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.communication.PreciseServer;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.sdk.SdkRecord;

import java.util.HashMap;

public class CommunicationSdkRecord extends SdkRecord {
	private String m_serviceId = null;
	private String m_handlerType = null;
	private String m_className = null;
	private String m_cmdline = null;
	private String m_serverProduct = null;
	private String m_error = null;
	private String m_realCommunication = null;
	private String m_clientHost = null;
	private String m_clientProduct = null;
	private long m_bytesRead=0;
	private long m_bytesWrite=0;
	/**
	 * Local clock start, used only to compute service-time.
	 */
	private long m_startTime;
	/**
	 * Start on the I3Time clock, used only for the timestamp field.
	 */
	private long m_startTimeCommonTime;

	public CommunicationSdkRecord() {
		m_startTime = System.currentTimeMillis();
		m_startTimeCommonTime = I3Time.getTime();
	}

	public void setServiceId(String id) {
		m_serviceId = id;
	}

	public void setHandlerType(String type) {
		m_handlerType = type;
	}

	public void setClassName(String className) {
		m_className = className;
	}

	public void setCmdLine(String cmdline) {
		m_cmdline = cmdline;
	}

	public void setServerProduct(String code) {
		// code must not be null. "local-run" marks an internal call: the product is replaced by
		// any registered product when one exists, and stays "local-run" otherwise.
		if (code.equals("local-run")) {
			m_realCommunication = "internal";
			// force real product.
			String product = PreciseServer.getAnyRegisteredProduct();
			if (product != null)
				code = product;
		}
		else
			m_realCommunication = "real";
		
		m_serverProduct = code;
	}

	public void setError(String error) {
		m_error = error;
	}

	public void setClientHost(String host) {
		m_clientHost = host;
	}

	public void setClientProduct(String product) {
		m_clientProduct = product;
	}
	
	/**
	 * Adds to the running total, so several reads of one call sum up.
	 */
	public void addBytesRead(long amount) {
		m_bytesRead += amount;
	}

	public void addBytesWrite(long amount) {
		m_bytesWrite += amount;
	}

	protected HashMap<String, Object> getFields() throws Exception {
		// Clamped to 0 when the local clock has moved backwards since construction.
		long serviceTime = System.currentTimeMillis() - m_startTime;
		if (serviceTime < 0)
			serviceTime = 0;
		
		HashMap<String,Object> record = new HashMap<String, Object>();

		record.put("timestamp", PsDateFormat.formatGMT(m_startTimeCommonTime));
		
		record.put("server-product",m_serverProduct);
		record.put("service-id", m_serviceId);
		record.put("handler-type", m_handlerType);
		record.put("class-name", m_className);
		record.put("real-communication", m_realCommunication);
		// Only the command line, error and duration go through the XML-safe helpers; the other
		// text fields are put as they are and may still be null.
		record.put("command-line", getXmlSafeText(m_cmdline));
		record.put("exit-code", getXmlSafeText(m_error));
		record.put("service-time", getXmlSafeTextForDuration(serviceTime));
		record.put("bytes-read", new Long(m_bytesRead));
		record.put("bytes-write", new Long(m_bytesWrite));
		record.put("client-product", m_clientProduct);
		record.put("client-host", m_clientHost);

		return record;
	}
}
