/*
 * Holds the settings of one output property. The file flag is fixed at construction, while the
 * default template and the override flag are set later, for example by OutputPropertiesMetaData as
 * it reads a command's attributes.
 */
package com.sydalia.autodiscovery.detectors.generic;

/**
 * An output property of a command: its name, the template of its default value (with ${property}
 * placeholders), whether it replaces a value the context already holds, and whether it names a
 * temporary file.
 */
public class OutputPropertyMetaData {
    private String m_propertyName;
    private String m_templateDefaultValue = null;
    /**
     * Starts as an empty array, so callers see no input properties before a default is set.
     */
    private String[] m_inputPropertiesForDefaultValue = new String[0];
    private boolean m_overrideExistingProperty = false;
    private boolean m_isFile = false;

    public OutputPropertyMetaData(String propertyName) {
        m_propertyName = propertyName;
    }

    public OutputPropertyMetaData(String propertyName, boolean isFile) {
        m_propertyName = propertyName;
        m_isFile = isFile;
    }

    public String getPropertyName() {
        return m_propertyName;
    }

    public String getTemplateDefaultValue() {
        return m_templateDefaultValue;
    }

    public void setTemplateDefaultValue(String templateDefaultValue) {
        m_templateDefaultValue = templateDefaultValue;
        // The input property names are recomputed from each new template, so they always match the
        // current default value.
        m_inputPropertiesForDefaultValue = TemplateUtils.getInputProperties(templateDefaultValue);
    }

    public boolean hasDefaultValue() {
        // Any template that has been set counts as a default, whatever its text.
        return m_templateDefaultValue != null;
    }

    public String[] getInputPropertiesForDefaultValue() {
        return m_inputPropertiesForDefaultValue;
    }

    public boolean getOverrideExistingProperty() {
        return m_overrideExistingProperty;
    }

    public void setOverrideExistingProperty(boolean overrideExistingProperty) {
        m_overrideExistingProperty = overrideExistingProperty;
    }

    public boolean isFile() {
        return m_isFile;
    }

    public String toString() {
        // The file flag is not shown in this text.
        return m_propertyName + (m_templateDefaultValue != null ? " default:" + m_templateDefaultValue : "")
            + (m_overrideExistingProperty ? " override" : "");
    }
}
