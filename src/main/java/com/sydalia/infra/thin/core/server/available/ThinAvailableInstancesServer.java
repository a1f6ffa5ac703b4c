package com.sydalia.infra.thin.core.server.available;

import com.sydalia.shared.util.time.I3Time;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * The SSL listener's side of the available instances: the instances (by translated id) that sent
 * data to this listener, with the time of their last package. ThinAvailableInstancesClient reads
 * the list of each SSL server ("get-available-instances") as id and time elements.
 */
public class ThinAvailableInstancesServer {
	private static volatile ThinAvailableInstancesServer m_instance;

	private HashMap<Integer, Long> m_lastDataTimes;

	private ThinAvailableInstancesServer() {
		m_lastDataTimes = new HashMap<Integer, Long>();
	}

	/**
	 * Replaces any existing instance, so the list starts empty. getInstance returns null until
	 * this has run.
	 */
	public static void initOnlyOnce() {
		m_instance = new ThinAvailableInstancesServer();
	}

	public static ThinAvailableInstancesServer getInstance() {
		return m_instance;
	}

	/**
	 * Records a data package of the instance now, in the common time.
	 */
	public synchronized void add(int instanceId) {
		m_lastDataTimes.put(instanceId, I3Time.getTime());
	}

	/**
	 * One instance element per instance, without servers: the reader adds the server it asked.
	 */
	public synchronized Element getAvailableInstances() {
		Element result = new Element("available");
		for (Map.Entry<Integer, Long> entry : m_lastDataTimes.entrySet()) {
			result.addContent(ThinAvailableInstance.toXml(entry.getKey(), entry.getValue(), null));
		}
		return result;
	}
}
