package com.sydalia.autodiscovery.detectors;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registry keys read from a host, by key name. Values of a key read on several lines are
 * gathered in one RegistryKey.
 */
public class RegistryKeys {
    private Map<String, RegistryKey> m_registryKeys = new LinkedHashMap<String, RegistryKey>();

    /**
     * @param keyName the key
     * @param value the value name, or null when only the key was read
     * @param values the value data
     */
    public void addRegistryKey(String keyName, String value, String values) {
        RegistryKey registryKey = m_registryKeys.get(keyName);
        if (registryKey == null) {
            registryKey = new RegistryKey(keyName);
            m_registryKeys.put(keyName, registryKey);
        }
        if (value != null) {
            registryKey.addRegistryValue(value, values);
        }
    }

    public Collection<RegistryKey> getRegistryKeys() {
        return m_registryKeys.values();
    }

    public String toString() {
        return m_registryKeys.values().toString();
    }
}
