package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.ServicesFilter;

/**
 * Parameters of the services probe: the service name patterns and the command filter.
 */
public class ServicesProbeParams implements ProbeParams {
	public static final String MSG_CODE = "ad-services-probe";

	private ServicesFilter m_servicesFilter;

	public ServicesProbeParams(ServicesFilter servicesFilter) {
		m_servicesFilter = servicesFilter;
	}

	public ServicesFilter getServicesFilter() {
		return m_servicesFilter;
	}

	public boolean isEmpty() {
		return m_servicesFilter.isEmpty();
	}

	public String toString() {
		return m_servicesFilter.toString();
	}
}
