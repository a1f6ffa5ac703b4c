package com.sydalia.autodiscovery.probes;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The result text of each section of a general probe, by the section's parameters.
 */
public class GeneralProbeResult implements ProbeResult {
	private Map<GeneralProbeParam, String> m_results = new LinkedHashMap<GeneralProbeParam, String>();

	public void addGeneralProbeResult(GeneralProbeParam param, String result) {
		m_results.put(param, result);
	}

	/**
	 * @return the result of the section with these parameters, or null
	 */
	public String getResult(GeneralProbeParam param) {
		return m_results.get(param);
	}

	public Map<GeneralProbeParam, String> getResults() {
		return m_results;
	}

	public String toString() {
		return "\nGeneralProbeResult:\n" + m_results;
	}
}
