/*
 * Collects what one command run produces. addCurrInstanceProperties turns a row of values into
 * named properties by position, using the output metadata, and sends them to the global map or the
 * current instance map according to the metadata's scope. addInstance groups new instances by host
 * name, in the order the hosts first appear. Each map is created only when something is put into
 * it, so a getter returns null for a kind of output that was never added, and isEmpty treats null
 * and empty maps alike.
 */
package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.topology.Instance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one run of a command adds to the context: global properties, properties of the current
 * instance, properties per instance index, and new instances by host.
 */
public class CommandOutput {
    private OutputPropertiesMetaData m_outputPropertiesMetaData;
    private Map<String, String> m_globalProperties = null;
    private Map<String, String> m_currInstanceProperties = null;
    private Map<Integer, Map<String, String>> m_instancesProperties = null;
    private Map<String, List<Instance>> m_instances = null;
    /**
     * Within this class the default flag only changes the toString text.
     */
    private boolean m_isDefaultOutput = false;

    public CommandOutput(OutputPropertiesMetaData outputPropertiesMetaData) {
        m_outputPropertiesMetaData = outputPropertiesMetaData;
    }

    public OutputPropertiesMetaData getOutputPropertiesMetaData() {
        return m_outputPropertiesMetaData;
    }

    public void setIsDefaultOutput() {
        m_isDefaultOutput = true;
    }

    /**
     * Value i goes to output property i. Null values, and empty ones unless empty output is
     * enabled, are left out. With the global output scope the values go to the global properties.
     */
    public void addCurrInstanceProperties(String[] values) {
        Map<String, String> properties = toProperties(values);
        // An empty result returns before any map is created, so a run whose values were all
        // dropped leaves the output empty.
        if (properties.isEmpty()) {
            return;
        }
        if (m_outputPropertiesMetaData.isGlobalScope()) {
            if (m_globalProperties == null) {
                m_globalProperties = new HashMap<String, String>();
            }
            // putAll replaces values that an earlier call stored under the same names.
            m_globalProperties.putAll(properties);
        }
        else {
            if (m_currInstanceProperties == null) {
                m_currInstanceProperties = new HashMap<String, String>();
            }
            m_currInstanceProperties.putAll(properties);
        }
    }

    public void addInstance(String hostName, Instance instance) {
        if (m_instances == null) {
            m_instances = new LinkedHashMap<String, List<Instance>>();
        }
        List<Instance> instances = m_instances.get(hostName);
        if (instances == null) {
            instances = new ArrayList<Instance>();
            m_instances.put(hostName, instances);
        }
        instances.add(instance);
    }

    private Map<String, String> toProperties(String[] values) {
        Map<String, String> properties = new HashMap<String, String>();
        if (values == null) {
            return properties;
        }
        OutputPropertyMetaData[] metaData = m_outputPropertiesMetaData.getMetaData();
        // Values pair with metadata by index and stop at the shorter array. With properties a,b
        // and values x, empty, z, only a=x is kept when empty output is off, and z has no name to
        // go to.
        for (int i = 0; i < values.length && i < metaData.length; i++) {
            String value = values[i];
            if (value == null || (value.length() == 0 && !m_outputPropertiesMetaData.getEnableEmptyOutputProperties())) {
                continue;
            }
            properties.put(metaData[i].getPropertyName(), value);
        }
        return properties;
    }

    public Map<String, String> getGlobalProperties() {
        return m_globalProperties;
    }

    public Map<String, String> getCurrInstanceProperties() {
        return m_currInstanceProperties;
    }

    /**
     * @return the properties per instance index, from 0 to the highest index set (empty maps for
     *         the indexes not set), or null
     */
    @SuppressWarnings("unchecked")
    public Map<String, String>[] getInstancesProperties() {
        if (m_instancesProperties == null) {
            return null;
        }
        int size = 0;
        for (Integer index : m_instancesProperties.keySet()) {
            // The array length is one past the highest index, so keys 0 and 2 give length 3, with
            // an empty map at index 1.
            size = Math.max(size, index.intValue() + 1);
        }
        Map<String, String>[] result = new Map[size];
        for (int i = 0; i < size; i++) {
            Map<String, String> properties = m_instancesProperties.get(i);
            result[i] = (properties != null) ? properties : new HashMap<String, String>();
        }
        return result;
    }

    public Map<String, List<Instance>> getInstances() {
        return m_instances;
    }

    public boolean isEmpty() {
        // The property maps are checked for emptiness as well as null, because the getters hand
        // out the live maps, which callers can empty. The other two maps count as content as soon
        // as they exist.
        return (m_globalProperties == null || m_globalProperties.isEmpty())
            && (m_currInstanceProperties == null || m_currInstanceProperties.isEmpty())
            && m_instancesProperties == null && m_instances == null;
    }

    public String toString() {
        return "global:" + m_globalProperties + " instance:" + m_currInstanceProperties + " instances properties:"
            + m_instancesProperties + " new instances:" + m_instances + (m_isDefaultOutput ? " (default)" : "");
    }
}
