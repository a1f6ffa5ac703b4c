/*
 * Builds a Service from each name, command and pid string and collects them in one Services
 * collection; the pid stays a string here, unparsed.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.Service;
import com.sydalia.autodiscovery.detectors.Services;

public class ServicesProbeResult implements ProbeResult {
	private Services m_services = new Services();

	public void addService(String serviceName, String serviceCommand, String servicePid) {
		m_services.addService(new Service(serviceName, serviceCommand, servicePid));
	}

	public Services getServices() {
		return m_services;
	}

	public String toString() {
		return "\nServicesProbeResult:\n" + m_services;
	}
}
