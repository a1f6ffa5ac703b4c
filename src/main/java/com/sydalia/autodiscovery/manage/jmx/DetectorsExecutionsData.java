/*
 * Records the outcome of detector runs in static maps that every instance shares, and exposes them
 * through the management interface and as IVP messages. updateDetectorExecution keeps one entry
 * per host-and-command key, then files its latest result into a bounded failure map, a bounded
 * partial-failure map or a success counter. failedDetectorExecution adds free-form failures, and
 * updateLegacyDetectorExecution keeps at most five legacy entries. Every update and
 * generateIVPMessages synchronize on m_ADJavaDetectorsExecutions, whose monitor guards all five
 * maps. The getters hand out the live maps themselves.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.detectors.DetectorResponse;
import com.sydalia.autodiscovery.detectors.I3Error;
import com.sydalia.autodiscovery.ivp.IVPInfoMessage;
import com.sydalia.autodiscovery.ivp.IVPMessage;
import com.sydalia.autodiscovery.ivp.IVPSupportable;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.autodiscovery.topology.I3Host;
import com.sydalia.autodiscovery.topology.Topology;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Contains cache of the count of successful executions per detection, list of
 * last successful and failed executions and their results.
 * 
 */
public class DetectorsExecutionsData implements DetectorsExecutionsDataMBean, IVPSupportable {

	/**
	 * Cap on legacy entries. The eviction check runs after each insertion, so the map never holds
	 * more keys than this.
	 */
	static final int MAX_LEGACYDETECTOR_EXECUTION_ENTRIES = 5;

	/**
	 * The map keeps insertion order, so adding a sixth key drops the key that was inserted first.
	 * Updating an existing key changes its value object in place and leaves its position
	 * unchanged.
	 */
	private static Map<String, LegacyDetectorExecutionData> m_legacyDetectorsExecutions 
	= new LinkedHashMap<String, LegacyDetectorExecutionData>() {
		private static final long serialVersionUID = 1L;

		public boolean removeEldestEntry(java.util.Map.Entry<String,LegacyDetectorExecutionData> eldest) {
			return size() > MAX_LEGACYDETECTOR_EXECUTION_ENTRIES;
		};
	};

	/**
	 * Holds one entry per execution key and is never trimmed. Its monitor is the lock for every
	 * map in this class.
	 */
	private static Map<String, DetectorExecutionData> m_ADJavaDetectorsExecutions 
	= new HashMap<String, DetectorExecutionData>();

	/**
	 * Read once from ADConfig when the class loads. removeEldestEntry tests size() > cap after
	 * each put, so a cap of 3 keeps the three newest keys and a cap of 0 leaves the map empty.
	 */
	protected static final int MAX_SAVED_FAILURES 
	= ADConfig.getADConfig().getDetectionFailuresToSave();
	protected static final int MAX_SAVED_PARTIAL_FAILURES
	= ADConfig.getADConfig().getDetectionPartialFailuresToSave();

	/**
	 * Keys are either a time-stamped message or a host description. A repeated key overwrites its
	 * value but keeps its original place in the eviction order. A value is null when no exception
	 * was given.
	 */
	private static Map<String,String> m_detectionFailures
	= new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = 8341458319474435737L;
		public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MAX_SAVED_FAILURES;
		}
	};

	/**
	 * Keyed by execution key, so each key holds only the latest partial-failure text.
	 */
	private static Map<String,String> m_detectionPartialFailures
	= new LinkedHashMap<String, String>() {
		private static final long serialVersionUID = -6461678696532947229L;
		public boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > MAX_SAVED_PARTIAL_FAILURES;
		}
	};

	/**
	 * A TreeMap, so the counters are kept sorted by key; they are never trimmed.
	 */
	private static Map<String, Integer> m_detectionSuccesses
	= new TreeMap<String, Integer>();

	/**
	 * Finds or creates the entry for this host and command under the map lock, then files the
	 * result as a failure, a partial failure or a success. The filing happens under the same lock.
	 */
	public static void updateDetectorExecution(String detectorType, 
			String targetHostName,
			I3DetectorCommand command, 
			DetectorResponse response) {

		DetectorExecutionData detectorData = null;

		// The key depends only on the arguments, so it is built before the lock is taken.
		String detectorKey = DetectorExecutionData.getDetectorExecutionKey(
				targetHostName, command);

		synchronized (m_ADJavaDetectorsExecutions) {
			detectorData = m_ADJavaDetectorsExecutions.get(detectorKey);
			if (detectorData == null) {
				// The first run for a key creates its entry from the response; later runs update
				// that same object rather than replacing it.
				detectorData = new DetectorExecutionData(detectorType,
						targetHostName, command, response);
				m_ADJavaDetectorsExecutions.put(detectorKey, detectorData);
			} else {
				detectorData.updateDetectorExecution(command, response);
			}
			// This must run inside the lock, because updateExecutionResults writes the shared
			// result maps and takes no lock of its own.
			updateExecutionResults(detectorData);
		}
	}

	/**
	 * Records a failure that is not tied to any execution entry. The key starts with Date.toString
	 * of the current time, which has second resolution, so two calls with the same text within one
	 * second share a key and the later value replaces the earlier.
	 */
	public static void failedDetectorExecution(String failure, Exception e) {
		String exception = null;
		if (e != null) {
			// The stack trace is followed by a separator line; a null exception leaves the stored
			// value null.
			exception = StringUtils.
				getStackTraceStr(e) + "\n===========\n";
		}
		// Only the failures map changes, but the shared monitor is still taken so this write
		// cannot interleave with other updates or with report generation.
		synchronized (m_ADJavaDetectorsExecutions) {
			m_detectionFailures.put(new Date() + ": " + failure ,exception);
		}
	}

	/**
	 * An error takes precedence over a partial failure, which takes precedence over success. The
	 * caller must already hold the m_ADJavaDetectorsExecutions lock.
	 */
	private static void updateExecutionResults(DetectorExecutionData detectorData) {

		String hostName = detectorData.getTargetHostName();
		String msgCode = detectorData.getMsgCode();
		I3Error error = detectorData.getI3Error();

		String key = detectorData.getDetectorExecutionKey();

		if (error != null) {
			Topology topology = Topology.getInstance();
			// A host known to Topology is described by its toString. Otherwise the key is built
			// from the host name and msgCode, for example "Host:h1, msgCode:42", so a new error
			// for the same host and code replaces the old text.
			I3Host host = topology.getI3Host(hostName);
			String msg = null;
			if (host != null) {
				msg = host.toString();
			} else {
				msg = "Host:" + hostName + ", msgCode:" + msgCode;
			}
			m_detectionFailures.put(msg, error.toString());
		} else {
			String partialFailure = detectorData.getPartialFailure();
			if (partialFailure != null) {
				m_detectionPartialFailures.put(key, partialFailure);
			} else {
				// Worked example: the first success for key k stores 1 and the second replaces it
				// with 2. A run that errors or partly fails leaves the counter unchanged.
				Integer counter = m_detectionSuccesses.get(key);
				if (counter == null) {
					counter = new Integer(1);
					m_detectionSuccesses.put(key, counter);
				} else {
					int newVal = counter.intValue();
					newVal++;
					counter = new Integer(newVal);
					m_detectionSuccesses.put(key, counter);
				}
			}
		}
	}
	
	/**
	 * Uses the same key scheme as the AD Java entries, through DetectorExecutionData's key method.
	 * Its own map is guarded by the shared monitor.
	 */
	public static void updateLegacyDetectorExecution(
			String targetHostName,
			I3DetectorCommand command, 
			String result, Date startTime, Date endTime) {

		LegacyDetectorExecutionData detectorData = null;

		String detectorKey = DetectorExecutionData.getDetectorExecutionKey(
				targetHostName, command);

		synchronized (m_ADJavaDetectorsExecutions) {
		detectorData = m_legacyDetectorsExecutions.get(detectorKey);
		if (detectorData == null) {
			detectorData = new LegacyDetectorExecutionData(
					targetHostName, command, result, startTime, endTime);
			m_legacyDetectorsExecutions.put(detectorKey, detectorData);
		} else {
			// The entry is updated in place and not put again, so its place in the five-entry
			// eviction order stays the same.
			detectorData.updateDetectorExecution(command, result, 
													startTime,endTime);
		}
		}
	}

	/**
	 * Builds the messages in a fixed order while holding the shared lock, so no update interleaves
	 * while the five maps are read.
	 */
	@Override
	public ArrayList<IVPMessage> generateIVPMessages() {
		ArrayList<IVPMessage> result = new ArrayList<IVPMessage>();
		synchronized (m_ADJavaDetectorsExecutions) {
		ivpGetDetectorExecutionsADJava(result);
		ivpGetDetectorExecutionsLegacy(result);
		ivpGetDetectorFailures(result);
		ivpGetDetectorPartialFailures(result);
		ivpGetDetectorSuccesses(result);
		}
		return result;
	}

	/**
	 * Takes no lock of its own and passes the live failures map. The flag is true when at least
	 * one failure is held.
	 */
	public void ivpGetDetectorFailures(List<IVPMessage> result) {
		IVPMessage ivpMessage = new IVPInfoMessage("ADDetectorExecution Failures", 
				"_none_", "Failures that occurred in the detection", "DEFAULT_OBJECT_TYPE",
				m_detectionFailures, m_detectionFailures.size() > 0);
		result.add(ivpMessage);
	}

	public void ivpGetDetectorPartialFailures(List<IVPMessage> result) {
		// The entries are copied into Properties; no value is null here, because only non-null
		// partial-failure texts are ever stored.
		Properties properties = new Properties();
		properties.putAll(m_detectionPartialFailures);
		IVPMessage ivpMessage = new IVPInfoMessage("ADDetectorExecution Partial Failures", 
				"_none_", "Partial Failures that occurred in the detection", "DEFAULT_OBJECT_TYPE",
				properties, properties.size() > 0);
		result.add(ivpMessage);
	}

	/**
	 * Produces one message per AD Java entry, titled by host and msgCode. When this is called from
	 * generateIVPMessages, the lock is simply re-entered.
	 */
	private void ivpGetDetectorExecutionsADJava(List<IVPMessage> result) {
		synchronized (m_ADJavaDetectorsExecutions) {
		Iterator<Map.Entry<String, DetectorExecutionData>> iter = m_ADJavaDetectorsExecutions.entrySet().iterator();
		while(iter.hasNext()){

			Map.Entry<String, DetectorExecutionData> entry = iter.next();

			DetectorExecutionData detectorExecution = entry.getValue();
			String hostName = detectorExecution.getTargetHostName();
			String msgCode = detectorExecution.getMsgCode();
			IVPMessage ivpMessage = new IVPInfoMessage
			("ADDetectorExecution." + hostName + " msgCode: " + msgCode, "_none_",
					"AD detector execution", "DEFAULT_OBJECT_TYPE",
					detectorExecution.getDetectorExecutionProperties());
			result.add(ivpMessage);

		}
		}

	}
	/**
	 * Takes no lock here and relies on the caller holding the shared monitor, as
	 * generateIVPMessages does.
	 */
	private void ivpGetDetectorExecutionsLegacy(List<IVPMessage> result) {

		Iterator<Map.Entry<String, LegacyDetectorExecutionData>> iter = m_legacyDetectorsExecutions.entrySet().iterator();
		while(iter.hasNext()){

			Map.Entry<String, LegacyDetectorExecutionData> entry = iter.next();

			LegacyDetectorExecutionData detectorExecution = entry.getValue();

			String hostName = detectorExecution.getTargetHostName();
			String msgCode = detectorExecution.getMsgCode();
			IVPMessage ivpMessage = new IVPInfoMessage
			("Legacy.DetectorExecution." + hostName + " msgCode: " + msgCode, 
					"_none_", "A legacy detector executions", "DEFAULT_OBJECT_TYPE",
					detectorExecution.getDetectorExecutionProperties());
			result.add(ivpMessage);

		}
	}

	public void ivpGetDetectorSuccesses(List<IVPMessage> result) {
		// Properties is a Hashtable, so the copy does not keep the TreeMap's sorted key order.
		Properties properties = new Properties();
		properties.putAll(m_detectionSuccesses);
		IVPMessage ivpMessage = new IVPInfoMessage("ADDetectorExecution Success", "_none_",
				"Success counter for each detector execution", "DEFAULT_OBJECT_TYPE",
				properties);
		result.add(ivpMessage);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsDataMBean#getLegacyDetectorsExecutions()
	 */
	public Map<String, LegacyDetectorExecutionData> getLegacyDetectorsExecutions() {
		// Like the other getters, this returns the live static map, and reads through it do not
		// take the class lock.
		return m_legacyDetectorsExecutions;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsDataMBean#getADJavaDetectorsExecutions()
	 */
	public Map<String, DetectorExecutionData> getADJavaDetectorsExecutions() {
		return m_ADJavaDetectorsExecutions;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsDataMBean#getDetectorFailures()
	 */
	public Map<String, String> getDetectorFailures() {
		return m_detectionFailures;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsDataMBean#getDetectorPartialFailures()
	 */
	public Map<String, String> getDetectorPartialFailures() {
		return m_detectionPartialFailures;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.manage.jmx.DetectorsExecutionsDataMBean#getDetectionSuccesses()
	 */
	public Map<String, Integer> getDetectionSuccesses() {
		return m_detectionSuccesses;
	}
}
