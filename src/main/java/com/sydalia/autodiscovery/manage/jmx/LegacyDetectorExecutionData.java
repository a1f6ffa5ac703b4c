/*
 * Holds the latest run of one legacy detector for a host and command, together with how many times
 * it has run, and renders it as Properties for the IVP report. The constructor records the first
 * run with a counter of 1. updateDetectorExecution overwrites the command, times and response and
 * adds one to the counter, while the host and detector type stay fixed.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.session.I3DetectorCommand;

import java.util.Date;
import java.util.Properties;

public class LegacyDetectorExecutionData {
	
	private String m_detectorType;
	private String m_targetHostName;
	private I3DetectorCommand m_command;
	private long m_detectionDuration;
	private String m_detectorResponse;
	private int m_executionCounter = 0;
	

	private Date m_startTime;
	private Date m_endTime;
	
	public static final String LEGACY_DETECTOR_TYPE = "LegacyDetector";
	
	public LegacyDetectorExecutionData(String targetHostName,
			I3DetectorCommand command,
			String response, 
			Date startTime, Date endTime) {

		m_detectorType = LEGACY_DETECTOR_TYPE;

		m_targetHostName = targetHostName;
		m_command = command;
		// Duration in milliseconds: a start of 1000 and an end of 1250 give 250, shown later as
		// "250ms". Both dates must be non-null.
		m_detectionDuration = endTime.getTime() - startTime.getTime();
		m_startTime = startTime;
		m_endTime = endTime;
		m_detectorResponse = response;
		
		m_executionCounter = 1;
		
	}

	/**
	 * Properties rejects null values, so a null start time, end time or response makes this throw.
	 */
	public Properties getDetectorExecutionProperties() {
		Properties properties = new Properties();
		properties.put("Detector Type", m_detectorType);
		properties.put("Target Host Name", m_targetHostName);
		properties.put("Executed Command", m_command.toString());
		properties.put("Detection start time", m_startTime);
		properties.put("Detection end time", m_endTime);
		properties.put("Detection total duration", m_detectionDuration + "ms");
		properties.put("Detector response", m_detectorResponse);
		properties.put("detection execution counter", m_executionCounter + "");
		
		return properties;
	}

	protected static String getDetectorExecutionKey(
			String targetHostName, I3DetectorCommand command) {
		// The key is host, underscore, msgCode, for example "h1_42". When msgCode is null, the key
		// is the command with its arguments alone, without the host.
		String key = targetHostName + "_";
		String msgCode = command.getMsgCode();
		if (msgCode == null) {
			key = command.getCommandwithArgs();
		} else {
			key += msgCode;
		}
		return key;
	}
	
	protected void updateDetectorExecution(I3DetectorCommand command,
			String response, 
			Date startTime,
			Date endTime) {
		m_command = command;
		m_detectionDuration = endTime.getTime() - startTime.getTime();
		m_startTime = startTime;
		m_endTime = endTime;
		m_detectorResponse = response;
		m_executionCounter++;
	}

	protected String getTargetHostName() {
		return m_targetHostName;
	}

	protected String getMsgCode() {
		return m_command.getMsgCode();
	}

}
