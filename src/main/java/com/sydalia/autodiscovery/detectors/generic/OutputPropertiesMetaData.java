package com.sydalia.autodiscovery.detectors.generic;

import java.util.ArrayList;
import java.util.List;

/**
 * The output properties of a command, read from its attributes:
 * <ul>
 * <li>outProperties: the property names, comma separated, in the order of the values the command
 * produces;</li>
 * <li>defaultOutput: the default value templates, comma separated, in the same order;</li>
 * <li>overrideExisting: true when the values replace those the context already holds;</li>
 * <li>outputScope: "global" to write to the global properties, else the current instance.</li>
 * </ul>
 */
public class OutputPropertiesMetaData {
    public static final String OUT_PROPERTIES = "outProperties";
    public static final String DEFAULT_OUTPUT = "defaultOutput";
    public static final String OVERRIDE_EXISTING = "overrideExisting";
    public static final String OUTPUT_SCOPE = "outputScope";
    public static final String GLOBAL_SCOPE = "global";

    public static final String[] OUTPUT_PROPERTIES_NAMES = {OUT_PROPERTIES, DEFAULT_OUTPUT, OVERRIDE_EXISTING, OUTPUT_SCOPE};

    private List<OutputPropertyMetaData> m_metaData = new ArrayList<OutputPropertyMetaData>();
    private String[] m_defaultValues = new String[0];
    private boolean m_overrideExisting = false;
    private boolean m_isGlobalScope = false;
    private boolean m_enableEmptyOutputProperties = false;

    /**
     * @param attributeName one of OUTPUT_PROPERTIES_NAMES, in any case
     */
    public void addMetaData(String attributeName, String attributeValue) {
        if (attributeName.equalsIgnoreCase(OUT_PROPERTIES)) {
            String[] names = attributeValue.split(",");
            for (int i = 0; i < names.length; i++) {
                if (names[i].trim().length() > 0) {
                    m_metaData.add(new OutputPropertyMetaData(names[i].trim()));
                }
            }
        }
        else if (attributeName.equalsIgnoreCase(DEFAULT_OUTPUT)) {
            m_defaultValues = attributeValue.split(",", -1);
        }
        else if (attributeName.equalsIgnoreCase(OVERRIDE_EXISTING)) {
            m_overrideExisting = Boolean.parseBoolean(attributeValue.trim());
        }
        else if (attributeName.equalsIgnoreCase(OUTPUT_SCOPE)) {
            m_isGlobalScope = GLOBAL_SCOPE.equalsIgnoreCase(attributeValue.trim());
        }
        apply();
    }

    public void addMetaData(OutputPropertyMetaData metaData) {
        m_metaData.add(metaData);
        apply();
    }

    private void apply() {
        for (int i = 0; i < m_metaData.size(); i++) {
            OutputPropertyMetaData metaData = m_metaData.get(i);
            if (i < m_defaultValues.length) {
                metaData.setTemplateDefaultValue(m_defaultValues[i]);
            }
            if (m_overrideExisting) {
                metaData.setOverrideExistingProperty(true);
            }
        }
    }

    public OutputPropertyMetaData[] getMetaData() {
        return m_metaData.toArray(new OutputPropertyMetaData[m_metaData.size()]);
    }

    /**
     * @return the metadata of the property, or null
     */
    public OutputPropertyMetaData getMetaData(String propertyName) {
        for (OutputPropertyMetaData metaData : m_metaData) {
            if (metaData.getPropertyName().equals(propertyName)) {
                return metaData;
            }
        }
        return null;
    }

    public int getNumOfOutputProperties() {
        return m_metaData.size();
    }

    /**
     * @return true when some output property has a default value
     */
    public boolean hasDefaultOutput() {
        for (OutputPropertyMetaData metaData : m_metaData) {
            if (metaData.hasDefaultValue()) {
                return true;
            }
        }
        return false;
    }

    public boolean isGlobalScope() {
        return m_isGlobalScope;
    }

    public void setEnableEmptyOutputProperties(boolean enableEmptyOutputProperties) {
        m_enableEmptyOutputProperties = enableEmptyOutputProperties;
    }

    /**
     * @return true when empty values are output; otherwise they count as missing
     */
    public boolean getEnableEmptyOutputProperties() {
        return m_enableEmptyOutputProperties;
    }

    public String toString() {
        return m_metaData.toString();
    }
}
