package com.sydalia.autodiscovery.detectors;

/**
 * A detector as configured in the detectors configuration: its message code, target OS type
 * (windows, unix or all), class, technology and response processor.
 */
public interface DetectorEntry extends Cloneable {
    public String getMessageCode();

    public String getTargetOSType();

    public void setTargetOSType(String targetOSType);

    /**
     * @return the detector class (java detectors) or the parser class (local detectors)
     */
    public String getClassName();

    public String getTechnologyName();

    /**
     * @return the class of the processor applied to the detector response, or null
     */
    public String getDetectorResponseProcessorName();

    /**
     * @return the instance properties every detected instance must have
     */
    public String[] getRequiredOutProperties();

    public Object clone() throws CloneNotSupportedException;
}
