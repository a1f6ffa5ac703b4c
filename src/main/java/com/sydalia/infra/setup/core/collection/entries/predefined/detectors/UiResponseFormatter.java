package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultXml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.xml.XmlFlat;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 *  formats detection results and selected values into UI responses.
 */
public class UiResponseFormatter {
    /**
     * Name of the detected section
     */
    public final static String DETECTED = "detected";
    /**
     * Name of the enabled flag element
     */
    public final static String ENABLED = "enabled";

    /**
     * get detected data
     * @param script the detection script
     * @param connections connections with defaults
     * @return detected xml
     * @throws PssInternalException internal problem
     */
    public static Element getDetectedResponse(Script script, DetectorParametersConnections connections) throws PssInternalException {
        // detected content
        Element detected = createXmlResult(script.getScriptResults());

        // set detected response
        return getDetectedResponse(detected, connections);
    }

    /**
     * get detected data
     * @param detectedData the results as xml
     * @param connections connections with defaults
     * @return detected xml
     * @throws PssInternalException internal problem
     */
    public static Element getDetectedResponse(Element detectedData, DetectorParametersConnections connections) throws PssInternalException {
        // not set - return null
        if (detectedData == null) {
            // Null detected data gives a null response, not an empty detected section.
            return null;
        }

        // else
        // apply connections
        Element rowset = handleConnections(detectedData, connections);

        // wrap result
        Element detected = new Element(DETECTED);
        detected.addContent(rowset);

        // set detected response
        return detected;
    }

    /**
     * Handle connection from script results (xml parsed by the connections)
     * @param main the main section (xml)
     * @param connections the connection (parameters to xml fields)
     * @return rowset that can be combined to any response
     * @throws PssInternalException internal problem
     */
    private static Element handleConnections(Element main, DetectorParametersConnections connections) throws PssInternalException {
        Element rowset = new Element("rowset");

        // no connections - empty rowset
        if (connections == null) {
            // Null connections give an empty rowset.
            return rowset;
        }

        // if there's a filter
        if (connections.getFilter() != null) {
            // set sub-section as the main
            main = new XmlFlat(main).getElement(connections.getFilter());
        }
        // The filter may match nothing; the result is then an empty rowset.
        if (main == null) {
            return rowset;
        }

        // go over selected elements
        Iterator<?> selectedIter = main.getChildren().iterator();
        // Each direct child of the section, after filtering, becomes one row.
        while (selectedIter.hasNext()) {
            Element selected = (Element)selectedIter.next();

            Element row = new Element("row");
            connections.updateRowByDetectResult(row, selected);
            rowset.addContent(row);
        }

        // done
        return rowset;
    }


    /**
     * Create xml flat content from script results
     * @param scriptResults the script results
     * @return xml flat content
     * @throws PssInternalException internal problem
     */
    public static Element createXmlResult(LinkedList<ScriptResult> scriptResults) throws PssInternalException {
        // Name/value results are collected under a temporary root element.
        Element result = new Element("temp");

        // gather data
        for (ScriptResult scriptResult : scriptResults) {
            // The first XML result is returned on its own. Name/value results gathered before it
            // are dropped, and later results are not read.
            if (scriptResult instanceof ScriptResultXml) {
                // use xml as is
                return ((ScriptResultXml)scriptResult).getXmlResult();
            } else if (scriptResult instanceof ScriptResultDetect) {
                // else - get name/value
                ScriptResultDetect detectResult = ((ScriptResultDetect)scriptResult);

                String path = detectResult.getDetectedName();
                String value = detectResult.getDetectedValue();
                XmlUtility.addFlatContent(result, path, value, true);
            }
        }

        // With no usable results, an empty "temp" element is returned rather than null.
        return result;
    }

    /**
     * @param requiredFieldName the name of the running entry
     * @param selectedSection selected section
     * @param detectedSection detected section
     * @param isEnabled should fields be enabled
     * @return response formatted for combining in run
     */
    public static Element getCombinedResponse(String requiredFieldName, Element selectedSection, Element detectedSection, boolean isEnabled) {
        // Children are added in a fixed order: selected, then detected, then the enabled flag.
        Element response = new Element(requiredFieldName);

        // add selected if set
        if (selectedSection != null) {
            // Detach moves the sections out of any previous parent, since JDOM rejects content
            // that still has one. The caller's elements are moved, not copied.
            response.addContent(selectedSection.detach());
        }

        // if there's detected - add it
        if (detectedSection != null) {
            response.addContent(detectedSection.detach());
        }

        // add enabled flag
        Element enabled = new Element(ENABLED);
        // The flag text is "true" or "false".
        enabled.setText(Boolean.toString(isEnabled));
        response.addContent(enabled);


        // print and return
        getLogger().fine("response is:\n" + new XmlPrinter(response).toString());
        return response;
    }


    private static Logger getLogger() {
        // The logger is created on first use and reused afterwards.
        if (m_logger == null) {
            m_logger = LogService.loadLogger("com.sydalia.shared.util.setup.core.collection.entries.predefined.detectors",
                                                      null,
                                                      "IN",
                                                      "FP",
                                                      null,
                                                      null,
                                                      false,
                                                      null);
        }

        return m_logger;
    }
    private static Logger m_logger = null;

}
