/*
 * Detector entry for a local detector. The attribute that holds the parser class name depends on
 * whether the code runs embedded in I3, and the legacy message code is read once at construction.
 */
package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.shared.util.I3Util;

import org.jdom.Element;

public class LocalDetectorEntry extends AbstractDetectorEntry {

    final static String ADT_PARSER_CLASS = "ADTParserClass";
    final static String I3_PARSER_CLASS = "i3ParserClass";
    final static String LEGACY_MESSAGE_CODE = "legacyMessageCode";
    private String m_legacyMessageCode;

    public LocalDetectorEntry(Element xmlElement) {
        super(xmlElement);
        // Throws if the element has no legacyMessageCode attribute, since JDOM returns null for a
        // missing attribute.
        m_legacyMessageCode = xmlElement.getAttribute(LEGACY_MESSAGE_CODE).getValue();
    }

    public String getClassAttributeName() {
        String rc;
        if (I3Util.isI3Embedded()) {
            rc = I3_PARSER_CLASS;
        } else {
            rc = ADT_PARSER_CLASS;
        }
        return rc;
    }

    public String getLegacyMessageCode() {
        return m_legacyMessageCode;
    }
}
