/*
 * Records the latest run of one detector command against one target host, together with a count of
 * how many runs it has seen. It is identified by a key made from the host and the command's
 * message code, or, if the code is null, the full command line. updateDetectorExecution replaces
 * the command, response and duration and increments the counter, so the properties and text output
 * describe only the latest run plus the total count. The detector type and host are fixed at
 * construction.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3Error;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class DetectorExecutionData  {

	private String m_detectorType;
	private String m_targetHostName;
	private I3DetectorCommand m_command;
	/**
	 * Milliseconds from the response's start time to its end time, recomputed on every update.
	 */
	private long m_detectionDuration;
	private DetectorResponse m_detectorResponse;
	/**
	 * One after construction, and one more for each update.
	 */
	private int m_executionCounter = 0;

	public DetectorExecutionData(String detectorType, String targetHostName,
			I3DetectorCommand command, DetectorResponse response) {
		m_detectorType = detectorType;
		m_targetHostName = targetHostName;
		m_command = command;
		// A run that starts at 1000 ms and ends at 1350 ms gives 350.
		m_detectionDuration = response.getDetectionEndTime().getTime()
				- response.getDetectionStartTime().getTime();
		m_detectorResponse = response;
		m_executionCounter = 1;
	}

	public Properties getDetectorExecutionProperties() {
		Properties properties = new Properties();
		// The command's input text is captured only when a stream is present; on an IOException
		// the text read so far, possibly empty, is still stored.
		if (m_command.getInputStream() != null) {
			StringWriter resultWriter = new StringWriter();
			try {
				StringUtils.readInputStreamToWriter(m_command.getInputStream(),
						resultWriter, null);
			} catch (IOException ex) {
				// Ignore
			}
			properties.put("Command InputStream", resultWriter.toString());
		}
		properties.put("Detector Type", m_detectorType);
		properties.put("Target Host Name", m_targetHostName);
		properties.put("Executed Command", m_command.toString());
		// The start and end times go in as Date objects, not as text.
		properties.put("Detection start time", m_detectorResponse
				.getDetectionStartTime());
		properties.put("Detection end time", m_detectorResponse
				.getDetectionEndTime());
		properties.put("Detection total duration", m_detectionDuration + "ms");
		properties.put("Detector response", m_detectorResponse.toString());
		properties.put("Detector execution counter", m_executionCounter + "");
		properties.put("Target OS Type", m_detectorResponse.getTargetOSType());
		// Each probe time is stored under its own key, and Properties.put replaces any entry
		// already under that key, fixed entries included.
		Map<String,String> probeExecutionTimes = m_detectorResponse.getTotalProbeExecutionTimes();
		Iterator<Map.Entry<String,String>> iter = probeExecutionTimes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,String> entry = iter.next();
			properties.put(entry.getKey(), entry.getValue());
		}
		
		I3Error error = m_detectorResponse.getI3Error();
		if (error != null) {
			properties.put("Detection error", error.toString());
		}
		return properties;
	}

	/**
	 * The static form lets a caller compute the key before an instance exists; host "hostA" with
	 * message code "X1" gives "hostA_X1".
	 */
	protected static String getDetectorExecutionKey(String targetHostName,
			I3DetectorCommand command) {
		String key = targetHostName + "_";
		String msgCode = command.getMsgCode();
		
		// Commands without a message code are keyed by the host and their full command line
		if (msgCode == null) {
			key += command.getCommandwithArgs();
		} else {
			key += msgCode;
		}
		return key;
	}

	/**
	 * Uses the current command, so after an update to a command with a different code this returns
	 * a different key.
	 */
	protected String getDetectorExecutionKey() {
		return getDetectorExecutionKey(m_targetHostName, m_command);
	}

	/**
	 * The detector type and host stay fixed; only the latest command and response are kept, and
	 * the counter rises by one.
	 */
	protected void updateDetectorExecution(I3DetectorCommand command,
			DetectorResponse response) {
		m_command = command;
		m_detectionDuration = response.getDetectionEndTime().getTime()
				- response.getDetectionStartTime().getTime();
		m_detectorResponse = response;
		m_executionCounter++;
	}

	protected String getTargetHostName() {
		return m_targetHostName;
	}

	protected String getMsgCode() {
		return m_command.getMsgCode();
	}

	protected I3Error getI3Error() {
		return m_detectorResponse.getI3Error();
	}
	
	/**
	 * The response is looked up by the current command's message code, which may be null.
	 */
	protected String getPartialFailure() {
		String msgCode = m_command.getMsgCode();
		return m_detectorResponse.getPartialFailure(msgCode);
	}

	@Override
	public String toString() {
		// Each field starts on its own line, in the same order as the property keys.
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nDetector Type:" + m_detectorType);
		buffer.append("\nTarget Host Name:" + m_targetHostName);
		buffer.append("\nTarget OS Type:" + m_detectorResponse.getTargetOSType());
		buffer.append("\nExecuted Command:" + m_command.toString());
		buffer.append("\nDetection start time:" + m_detectorResponse
				.getDetectionStartTime());
		buffer.append("\nDetection end time:" + m_detectorResponse
				.getDetectionEndTime());
		buffer.append("\nDetection total duration:" + m_detectionDuration + "ms");
		buffer.append("\nDetector response:" + m_detectorResponse.toString());
		buffer.append("\nDetector execution counter:" + m_executionCounter + "");
		Map<String,String> probeExecutionTimes = m_detectorResponse.getTotalProbeExecutionTimes();
		Iterator<Map.Entry<String,String>> iter = probeExecutionTimes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String,String> entry = iter.next();
			buffer.append(entry.getKey() + ":" + entry.getValue());
		}
		
		I3Error error = m_detectorResponse.getI3Error();
		if (error != null) {
			buffer.append("\nDetection error:" + error.toString());
		}
		return buffer.toString();
	}
	
}
