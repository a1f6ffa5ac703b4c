package com.sydalia.autodiscovery.detectors.generic;

import com.sydalia.autodiscovery.topology.Instance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges the instances of a host that are the same instance: same product name and equal values
 * of the product's primary key properties. The first instance is kept and takes the properties it
 * lacks from the others. Instances of a product without primary keys are all kept.
 */
public class InstancesAggregator {
    private Map<String, String[]> m_primaryKeys;

    /**
     * @param primaryKeys product name -> primary key property names; may be null
     */
    public InstancesAggregator(Map<String, String[]> primaryKeys) {
        m_primaryKeys = primaryKeys;
    }

    public LinkedHashMap<String, Instance[]> aggregateInstances(LinkedHashMap<String, Instance[]> serversInstances) {
        LinkedHashMap<String, Instance[]> result = new LinkedHashMap<String, Instance[]>();
        for (Map.Entry<String, Instance[]> entry : serversInstances.entrySet()) {
            List<Instance> kept = new ArrayList<Instance>();
            Map<String, Instance> byKey = new LinkedHashMap<String, Instance>();
            Instance[] instances = entry.getValue();
            for (int i = 0; i < instances.length; i++) {
                String key = getKey(instances[i]);
                Instance existing = (key == null) ? null : byKey.get(key);
                if (existing == null) {
                    kept.add(instances[i]);
                    if (key != null) {
                        byKey.put(key, instances[i]);
                    }
                }
                else {
                    for (Map.Entry<String, String> property : instances[i].getEntityProperties().entrySet()) {
                        if (!existing.hasProperty(property.getKey())) {
                            existing.setProperty(property.getKey(), property.getValue());
                        }
                    }
                }
            }
            result.put(entry.getKey(), kept.toArray(new Instance[kept.size()]));
        }
        return result;
    }

    /**
     * @return the product name and primary key values, or null when the instance has no primary key
     */
    private String getKey(Instance instance) {
        if (m_primaryKeys == null) {
            return null;
        }
        String productName = instance.getProperty(Instance.PRODUCT_NAME);
        String[] keys = (productName == null) ? null : m_primaryKeys.get(productName);
        if (keys == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(productName);
        for (int i = 0; i < keys.length; i++) {
            sb.append('\u0000').append(instance.getProperty(keys[i]));
        }
        return sb.toString();
    }
}
