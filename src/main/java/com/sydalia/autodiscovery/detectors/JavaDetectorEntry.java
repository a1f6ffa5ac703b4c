package com.sydalia.autodiscovery.detectors;

import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Configuration of one java detector, plus the detector instance that DetectorsFactory caches on
 * it.
 */
public class JavaDetectorEntry extends AbstractDetectorEntry {

    private static final String RESPONSE_TYPE = "responseType";
    private static final String PARAMS = "params";
    private static final String PARAM = "param";
    private static final String CLASS_NAME = "class";
    private String m_responseType;
    private List<String> m_params;
    /**
     * Set by DetectorsFactory while holding the lock on this entry; the factory hands out clones
     * of it, never this instance.
     */
    private Detector m_detector;

    public JavaDetectorEntry(Element xmlElement) {
        super(xmlElement);
    }

    /**
     * use this method to set the detector instance that can be used for monitoring purposes.
     * 
     * @param detector
     *            the detector object that is associated with this entry
     */
    public void setDetector(Detector detector) {
        m_detector = detector;
    }

    /**
     * the response type of the requested java detector, as read from the detector's XML element.
     */
    public String getResponseType() {
        return m_responseType;
    }

    /**
     * returns the java Detector instance that is associated with this entry, or null if none was set yet.
     */
    public Detector getDetector() {
        return m_detector;
    }

    /**
     * The arbitrary list of params that can be passed to this java Detector instance. These params come directly from the
     * detector's XML element in the detectors configuration.
     * 
     * @return List some arbitrary list of the Params
     */
    public List<String> getParams() {
        return m_params;
    }

    public void init(Element detectorElement) {
        super.init(detectorElement);
        // init runs from the superclass constructor, before field initializers, so the list is
        // created here.
        m_params = new ArrayList<String>();
        // The responseType attribute is required; if it is missing, getAttribute returns null and
        // this line throws NullPointerException.
        m_responseType = detectorElement.getAttribute(RESPONSE_TYPE).getValue();
        // The params element is optional; without it the list stays empty. Values keep the order
        // they have in the XML.
        Element params = detectorElement.getChild(PARAMS);
        if (params != null) {
            List<Element> paramList = XMLUtility.getChildren(params, PARAM);
            for (int i = 0; i < paramList.size(); i++) {
                Element param = paramList.get(i);
                m_params.add(param.getText());
            }
        }
    }

    /**
     * Public so DetectorsFactory can copy an entry when splitting an "all" OS type into windows
     * and unix entries.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer(super.toString());
        buffer.append("\nResponse type:" + m_responseType);
        buffer.append("\nParameters:" + m_params);
        buffer.append("\nDetector:" + m_detector);
        return buffer.toString();

    }

    public String getClassAttributeName() {
        return CLASS_NAME;
    }

}
