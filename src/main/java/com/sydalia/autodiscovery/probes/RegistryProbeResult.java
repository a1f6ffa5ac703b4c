/*
 * Gathers registry keys, each with a value and a values string, into one RegistryKeys collection;
 * each add is passed straight through to it.
 */
package com.sydalia.autodiscovery.probes;

import com.sydalia.autodiscovery.detectors.RegistryKeys;

public class RegistryProbeResult implements ProbeResult {
	private RegistryKeys m_registryKeys = new RegistryKeys();

	public void addRegistryKey(String keyName, String value, String values) {
		m_registryKeys.addRegistryKey(keyName, value, values);
	}

	public RegistryKeys getRegistryKeys() {
		return m_registryKeys;
	}

	public String toString() {
		return "\nRegistryProbeResult:\n" + m_registryKeys;
	}
}
