/*
 * Reports the transport the ITL layer uses and its injection failures, both as a management
 * attribute and as two IVP messages. generateIVPMessages builds the transport message first, from
 * the string HostsTransportCache returns. It then builds the failure message from
 * AbstractSession's static failure map and its failure counter.
 */
package com.sydalia.autodiscovery.manage.jmx;

import com.sydalia.autodiscovery.ivp.IVPInfoMessage;
import com.sydalia.autodiscovery.ivp.IVPMessage;
import com.sydalia.autodiscovery.ivp.IVPSupportable;
import com.sydalia.autodiscovery.shared.session.AbstractSession;
import com.sydalia.autodiscovery.shared.session.HostsTransportCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ITLHostsTransportCacheData implements ITLHostsTransportCacheDataMBean, IVPSupportable{

	@Override
	public ArrayList<IVPMessage> generateIVPMessages() {
		ArrayList<IVPMessage> result = new ArrayList<IVPMessage>();
		ivpGetHostsTransportCache(result);
		ivpGetInjectionInfo(result);
		return result;
	}


	private void ivpGetInjectionInfo(List<IVPMessage> result) {
		Properties failuresProperties = new Properties();

		Map<String, String> failures = AbstractSession.getLastCopyFailures();
		Set<java.util.Map.Entry<String, String>> failuresSet = failures.entrySet();
		Iterator<Map.Entry<String, String>> iter = failuresSet.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> failureEntry = iter.next();
			// Each recorded failure is copied unchanged; Properties rejects null keys and null
			// values.
			failuresProperties.put(failureEntry.getKey(), failureEntry.getValue());
		}
		// The total is put last, so it replaces any failure entry that shares its key. The count
		// comes from a separate counter, not from the size of the map.
		failuresProperties.put("Total Injection Failures", new Integer(AbstractSession.getCopyFailuresCounter()));

		IVPMessage ivpMessage = new IVPInfoMessage("Injection Information", "_none_", "ITL Injection Information " +
				"regarding failures of injection", "DEFAULT_OBJECT_TYPE", failuresProperties);

		result.add(ivpMessage);
	}


	private void ivpGetHostsTransportCache(List<IVPMessage> result) {
		// The message content is whatever getHostsTransportCache returns, so the IVP report and
		// the management attribute show the same text.
		IVPMessage ivpMessage = new IVPInfoMessage("ITL protocols", "_none_", "The sessions and Injectors that " +
				"were used by the ITL infrastructure", "DEFAULT_OBJECT_TYPE",
				getHostsTransportCache());

		result.add(ivpMessage);
	}


	public String getHostsTransportCache() {
		return HostsTransportCache.getActualHostTransportModelString();
	}

}
