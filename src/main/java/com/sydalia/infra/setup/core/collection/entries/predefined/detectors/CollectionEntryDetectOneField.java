package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * collection entry that detects a single value for its required field
 * ** customize getValue() to return the detected value
 */
abstract public class CollectionEntryDetectOneField extends CollectionEntryDetect {

    public CollectionEntryDetectOneField(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * The value detected for the required field. By default it is the current default of the
     * field, so an entry that detects nothing proposes what the defaults hold; null means no
     * value.
     */
    protected String getValue() throws PssInternalException {
        return getDefaults().getParameterValue(getRequiredField());
    }

    /**
     * The detected value becomes the field's default, unless the user already set the field, and
     * the detected section holds it as its one row.
     */
    @Override
    protected Element getDetectedSection() throws PssInternalException {
        String value = getValue();
        if (value == null) {
            return null;
        }
        String field = getRequiredField();
        getDefaults().setDefaultValue(field, value);
        return createDetectedSection(field, value);
    }

    /**
     * @return a detected section with one row holding the value under the field name
     */
    protected static Element createDetectedSection(String field, String value) {
        Element row = new Element("row");
        row.addContent(new Element(field).setText(value));
        Element detected = new Element(UiResponseFormatter.DETECTED);
        detected.addContent(new Element("rowset").addContent(row));
        return detected;
    }

    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException {
        DetectorParametersConnections connections = new DetectorParametersConnections();
        connections.addImmediateConnection(getRequiredField());
        return connections;
    }
}
