/*
 * Base for detector configuration entries. The constructor reads the attributes of a JDOM detector
 * element into fields, and the getters expose them to DetectorsFactory, which keys and clones the
 * entries. Subclasses choose which attribute holds the class name by implementing
 * getClassAttributeName. init calls it from this constructor, before subclass field initializers
 * run, so it must not depend on subclass instance fields.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.shared.util.StringUtils;

import org.jdom.Element;

/**
 * Reads the common attributes of a detector element:
 * &lt;detector msgCode="..." osType="windows|unix|all" technology="..." processorClass="..."
 * requiredOutProperties="a,b" CLASS-ATTRIBUTE="..."/&gt;, the class attribute being named by the
 * subclass.
 */
public abstract class AbstractDetectorEntry implements DetectorEntry {
    public static final String MSG_CODE = "msgCode";
    public static final String OS_TYPE = "osType";
    public static final String TECHNOLOGY = "technology";
    public static final String PROCESSOR_CLASS = "processorClass";
    public static final String REQUIRED_OUT_PROPERTIES = "requiredOutProperties";

    private String m_messageCode;
    private String m_targetOSType;
    private String m_className;
    private String m_technologyName;
    private String m_detectorResponseProcessorName;
    /**
     * Stays an empty array, not null, when the attribute is absent or blank, so callers can
     * iterate over it without a null check.
     */
    private String[] m_requiredOutProperties = new String[0];

    protected AbstractDetectorEntry(Element xmlElement) {
        init(xmlElement);
    }

    public void init(Element detectorElement) {
        m_messageCode = detectorElement.getAttributeValue(MSG_CODE);
        // A missing osType defaults to "all", which DetectorsFactory expands into separate windows
        // and unix entries.
        m_targetOSType = detectorElement.getAttributeValue(OS_TYPE, "all");
        m_className = detectorElement.getAttributeValue(getClassAttributeName());
        m_technologyName = detectorElement.getAttributeValue(TECHNOLOGY);
        m_detectorResponseProcessorName = detectorElement.getAttributeValue(PROCESSOR_CLASS);
        String required = detectorElement.getAttributeValue(REQUIRED_OUT_PROPERTIES);
        // A blank or whitespace-only value keeps the empty default. Otherwise the trimmed text is
        // split on commas, so "a,b" gives the names a and b.
        if (required != null && required.trim().length() > 0) {
            m_requiredOutProperties = StringUtils.stringToArray(required.trim(), ",");
        }
    }

    /**
     * @return the name of the attribute that holds the class name
     */
    public abstract String getClassAttributeName();

    public String getMessageCode() {
        return m_messageCode;
    }

    public String getTargetOSType() {
        return m_targetOSType;
    }

    /**
     * DetectorsFactory calls this to retarget an "all" entry to windows or unix before it builds
     * the map key.
     */
    public void setTargetOSType(String targetOSType) {
        m_targetOSType = targetOSType;
    }

    public String getClassName() {
        return m_className;
    }

    public String getTechnologyName() {
        return m_technologyName;
    }

    public String getDetectorResponseProcessorName() {
        return m_detectorResponseProcessorName;
    }

    public String[] getRequiredOutProperties() {
        return m_requiredOutProperties;
    }

    /**
     * Makes a field-by-field copy through Object.clone, which is allowed because DetectorEntry
     * extends Cloneable. The copy shares the required-properties array with the original, but
     * setTargetOSType on one copy does not change the other.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        return "Message code:" + m_messageCode + "\nOS type:" + m_targetOSType + "\nClass:" + m_className
            + "\nTechnology:" + m_technologyName + "\nProcessor:" + m_detectorResponseProcessorName;
    }
}
