package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.NetworkConnectionFilter;

/**
 * Parameters of the netstat probe, which lists the connections of the target host as
 * comma-separated lines: protocol, local IP, local port, remote IP, remote port, direction, state.
 */
public class NetstatProbeParams implements ProbeParams {
	public static final String MSG_CODE = "ad-netstat-probe";

	private NetworkConnectionFilter m_networkConnectionFilter;
	private String m_targetHostName = null;

	public NetstatProbeParams(NetworkConnectionFilter filter) {
		m_networkConnectionFilter = filter;
	}

	public NetworkConnectionFilter getNetworkConnectionFilter() {
		return m_networkConnectionFilter;
	}

	public String getTargetHostName() {
		return m_targetHostName;
	}

	public void setTargetHostName(String targetHostName) {
		m_targetHostName = targetHostName;
	}

	public boolean isEmpty() {
		return m_networkConnectionFilter.isEmpty();
	}

	/**
	 * The filter lines, then the delimiter the parser reads.
	 */
	public String toString() {
		return m_networkConnectionFilter.toString() + "DELIMITER " + NetworkConnectionFilter.DELIMITER;
	}
}
