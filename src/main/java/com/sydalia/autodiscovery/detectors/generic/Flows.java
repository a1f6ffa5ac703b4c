package com.sydalia.autodiscovery.detectors.generic;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * The root command of a generic detector: runs its children in order. Its "primaryKeys" attribute
 * names, per product, the instance properties that identify an instance, as
 * "product1:key1,key2;product2:key3"; instances of a product with equal keys are merged.
 */
public class Flows extends AbstractCommand {
    public static final String PRIMARY_KEYS = "primaryKeys";

    public Flows(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    /**
     * @return product name -> primary key property names (empty when none is given)
     */
    public Map<String, String[]> getInstancesPrimaryKeys() {
        Map<String, String[]> primaryKeys = new HashMap<String, String[]>();
        String value = getTemplateParam(PRIMARY_KEYS);
        if (value != null) {
            String[] products = value.split(";");
            for (int i = 0; i < products.length; i++) {
                int index = products[i].indexOf(':');
                if (index > 0) {
                    String[] keys = products[i].substring(index + 1).trim().split(",");
                    for (int j = 0; j < keys.length; j++) {
                        keys[j] = keys[j].trim();
                    }
                    primaryKeys.put(products[i].substring(0, index).trim(), keys);
                }
            }
        }
        return primaryKeys;
    }

    protected CommandOutput run0(String targetHostName, String targetOSType, int instanceIndex) {
        return null;
    }
}
