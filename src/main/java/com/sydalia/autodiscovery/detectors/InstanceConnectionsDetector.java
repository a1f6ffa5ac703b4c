/*
 * Finds the network connections of an instance. It turns the input string into probe parameters,
 * replaces their IP range with the range from the shared settings, and passes them to the probes
 * manager inherited from the parent class. Copies made by clone keep the same detector entry but
 * have no transport session.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.gui.ADTSettings;
import com.sydalia.autodiscovery.probes.ConnectionProbeResult;
import com.sydalia.autodiscovery.probes.LsofProbeParams;
import com.sydalia.autodiscovery.session.ADTransportSession;

/**
 * Detects the network connections of an instance, limited to the configured IP range.
 */
public class InstanceConnectionsDetector extends AbstractNetworkConnectionsDetector {

	public InstanceConnectionsDetector(JavaDetectorEntry entry, ADTransportSession transportSession) throws ADException {
		super(entry, transportSession);
	}

	public InstanceConnectionsDetector(JavaDetectorEntry entry) throws ADException {
		this(entry, null);
	}

	/**
	 * Returns null if the constructor throws an ADException.
	 */
	public Object clone() {
		AbstractNetworkConnectionsDetector detector = null;
		try {
			detector = new InstanceConnectionsDetector(getJavaDetectorEntry());
		} catch (ADException e) {
		}
		return detector;
	}

	protected ConnectionProbeResult getProbeResult(String input) throws ADException {
		// get the instance connections probe result, filtered by the configured IP range
		LsofProbeParams probeParams = new LsofProbeParams(input);
		ADTSettings settings = ADTSettings.getInstance();
		NetworkConnectionFilter filter = probeParams.getNetworkConnectionFilter();
		// The settings values replace any start and end range given in the input properties.
		filter.setIPRangeFilter(settings.getStartIPRange(),settings.getEndIPRange());
		return m_probesManager.getInstanceConnectionsProbeResult(probeParams);
	}

}
