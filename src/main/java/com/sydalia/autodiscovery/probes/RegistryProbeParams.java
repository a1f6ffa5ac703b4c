package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.RegistryFilter;

/**
 * Parameters of the registry probe: the key patterns to read, and whether their values are
 * wanted.
 */
public class RegistryProbeParams implements ProbeParams {
	public static final String MSG_CODE = "ad-registry-probe";

	private RegistryFilter m_registryFilter;

	public RegistryProbeParams() {
		this(new RegistryFilter(true));
	}

	public RegistryProbeParams(RegistryFilter registryFilter) {
		m_registryFilter = registryFilter;
	}

	public RegistryFilter getRegistryFilter() {
		return m_registryFilter;
	}

	public void addRegistryKeyPattern(String keyPattern) {
		m_registryFilter.addRegistryKeyPattern(keyPattern);
	}

	public boolean isEmpty() {
		return m_registryFilter.isEmpty();
	}

	public String toString() {
		return m_registryFilter.toString();
	}
}
