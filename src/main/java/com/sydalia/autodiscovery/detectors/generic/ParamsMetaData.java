/*
 * Keeps each command parameter's metadata in a map that preserves insertion order, with lookups by
 * name for template values and collection flags.
 */
package com.sydalia.autodiscovery.detectors.generic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a command by name, in the order they were added.
 */
public class ParamsMetaData {
    private Map<String, ParamMetaData> m_metaData = new LinkedHashMap<String, ParamMetaData>();

    public void addMetaData(String paramName, String templateValue, boolean isCollection) {
        // Adding a name that is already present replaces its metadata but keeps its original
        // position in the order.
        m_metaData.put(paramName, new ParamMetaData(templateValue, isCollection));
    }

    public void setParamIsCollection(String paramName, boolean isCollection) {
        ParamMetaData metaData = m_metaData.get(paramName);
        // Unknown names are ignored rather than added.
        if (metaData != null) {
            metaData.setCollection(isCollection);
        }
    }

    /**
     * @return a new map of parameter name -> template value, which the caller may change
     */
    public Map<String, String> getTemplateParams() {
        // A HashMap is used, so the returned map does not keep the parameter order;
        // getMetaDataIterator does.
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, ParamMetaData> entry : m_metaData.entrySet()) {
            params.put(entry.getKey(), entry.getValue().getTemplateValue());
        }
        return params;
    }

    public String getTemplateParam(String paramName) {
        ParamMetaData metaData = m_metaData.get(paramName);
        return (metaData == null) ? null : metaData.getTemplateValue();
    }

    public Iterator<Map.Entry<String, ParamMetaData>> getMetaDataIterator() {
        // The iterator walks the live entries, so removing through it removes the parameter.
        return m_metaData.entrySet().iterator();
    }

    public String toString() {
        return m_metaData.toString();
    }
}
