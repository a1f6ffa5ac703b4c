package com.sydalia.autodiscovery.detectors.generic;

/**
 * A command parameter: its template value, whose ${property} placeholders are bound from the
 * context, and whether it is a comma separated collection (whose unbound elements are dropped).
 */
public class ParamMetaData {
    private String m_templateValue;
    private boolean m_isCollection;
    private String[] m_inputProperties;

    public ParamMetaData(String templateValue, boolean isCollection) {
        m_templateValue = templateValue;
        m_isCollection = isCollection;
        m_inputProperties = TemplateUtils.getInputProperties(templateValue);
    }

    public String getTemplateValue() {
        return m_templateValue;
    }

    public boolean isCollection() {
        return m_isCollection;
    }

    public void setCollection(boolean isCollection) {
        m_isCollection = isCollection;
    }

    public String[] getInputProperties() {
        return m_inputProperties;
    }

    public String toString() {
        return m_templateValue + (m_isCollection ? " (collection)" : "");
    }
}
