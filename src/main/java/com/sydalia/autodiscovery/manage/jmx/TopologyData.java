/*
 * Reports Topology state over the management interface and as IVP messages. generateIVPMessages
 * emits one message per I3 host, built from that host's own properties, followed by one message
 * that flattens the legacy detector result cache. Both getters fetch the Topology singleton on
 * every call and return its maps unchanged, and the IVP methods read through those getters.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.client.LegacyDetectorParams;
import com.sydalia.autodiscovery.engine.LegacyDetectorResult;
import com.sydalia.autodiscovery.ivp.IVPInfoMessage;
import com.sydalia.autodiscovery.ivp.IVPMessage;
import com.sydalia.autodiscovery.ivp.IVPSupportable;
import com.sydalia.autodiscovery.topology.I3Host;
import com.sydalia.autodiscovery.topology.Topology;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class TopologyData implements TopologyDataMBean, IVPSupportable {

	@Override
	public ArrayList<IVPMessage> generateIVPMessages() {
		ArrayList<IVPMessage> result = new ArrayList<IVPMessage>();
		ivpGetI3ServersList(result);
		ivpGetLegacyDetectorResultCache(result);
		return result;
	}

	private void ivpGetI3ServersList(List<IVPMessage> result) {
		// Each map entry becomes a separate message named after its map key, so an empty host list
		// adds no messages.
		Map<String,I3Host> i3ServersMap = getI3ServersList();

		Iterator<Map.Entry<String, I3Host>> iter = 
			i3ServersMap.entrySet().iterator();
		while(iter.hasNext()){

			Map.Entry<String, I3Host> entry = iter.next();

			String hostName = entry.getKey();
			I3Host host = entry.getValue();
			Properties hostProperties = host.getI3HostProperties();

			IVPMessage ivpMessage = new IVPInfoMessage("Topology.I3Servers." 
					+ hostName, "_none_", "Lists the servers which has a BA installed on and their properties", 
					"DEFAULT_OBJECT_TYPE", hostProperties);

			result.add(ivpMessage);
		}

	}

	private void ivpGetLegacyDetectorResultCache(List<IVPMessage> result) {
		Properties properties = new Properties();
		Iterator<Map.Entry<LegacyDetectorParams, LegacyDetectorResult>> iter =
			getLegacyDetectorResultCache().entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<LegacyDetectorParams, LegacyDetectorResult> entry =
				iter.next();
			LegacyDetectorParams params = entry.getKey();
			// The flattened key joins host, msgCode and message input with underscores, for
			// example "h1_42_x". Parameter objects with equal parts collapse to one key, and the
			// entry read later wins.
			String key = 
								params.getHostName() + "_" +
								params.getMsgCode() + "_" + 
								params.getMessageInput();
			String resultStr = entry.getValue().toString();
			properties.put(key, resultStr);
		}

		// Exactly one message is added even when the cache is empty, in which case it carries no
		// properties.
		IVPMessage ivpMessage = new IVPInfoMessage("Topology.CachedDetectorsResults", 
				"_none_", "List of cached detection results", 
				"DEFAULT_OBJECT_TYPE", properties);

		result.add(ivpMessage);
	}


	/* (non-Javadoc)
	 * @see com.sydalia.autodiscovery.manage.jmx.TopologyDataMBean#getI3ServersList()
	 */
	public Map<String, I3Host> getI3ServersList() {
		// The singleton is looked up on every call, so each report reflects the host list Topology
		// holds at that moment.
		Topology topology = Topology.getInstance();
		return topology.getI3HostsList();
	}

	public Map<LegacyDetectorParams, LegacyDetectorResult> getLegacyDetectorResultCache() {
		Topology topology = Topology.getInstance();
		
		return topology.getLegacyDetectorResultCache();
	}

}
