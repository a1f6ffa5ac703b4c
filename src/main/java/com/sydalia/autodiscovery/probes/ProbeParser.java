package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.client.ADException;

/**
 * Turns the text output of a probe into a ProbeResult.
 */
public interface ProbeParser {
	/**
	 * @param probeParams the parameters the probe ran with
	 * @param probeOutput the text the probe printed
	 */
	public ProbeResult parseProbeOutput(Object probeParams, String probeOutput) throws ADException;
}
