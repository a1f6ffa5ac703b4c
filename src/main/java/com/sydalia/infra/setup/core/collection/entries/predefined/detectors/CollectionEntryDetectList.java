package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

import org.jdom.Element;

/**
 * collection entry that offers a list of values for its required field
 * ** customize getList() to return the values, and handleDefaults() to propose one
 */
abstract public class CollectionEntryDetectList extends CollectionEntryDetect {

    public CollectionEntryDetectList(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * @return the values offered for the required field, in the order they are offered, or null
     *         when the entry offers no list and only proposes a default
     * @throws PssInternalException failed building the list
     */
    protected List<String> getList() throws PssInternalException {
        return null;
    }

    /**
     * @return true when the default must be one of the listed values
     */
    protected boolean isDefaultMustBeFromList() {
        return false;
    }

    /**
     * When the default must come from the list and the current default is missing or not listed,
     * the first listed value becomes the default. A value the user set is kept.
     */
    @Override
    protected void handleDefaults() throws PssInternalException {
        if (!isDefaultMustBeFromList()) {
            return;
        }
        List<String> list = getList();
        if (list == null || list.isEmpty()) {
            return;
        }
        String field = getRequiredField();
        String current = getDefaults().getParameterValue(field);
        if (current == null || !list.contains(current)) {
            getDefaults().setDefaultValue(field, list.get(0));
        }
    }

    /**
     * One row per listed value.
     */
    @Override
    protected Element getDetectedSection() throws PssInternalException {
        List<String> list = getList();
        if (list == null) {
            return null;
        }
        String field = getRequiredField();
        Element rowset = new Element("rowset");
        for (String value : list) {
            Element row = new Element("row");
            row.addContent(new Element(field).setText(value));
            rowset.addContent(row);
        }
        return new Element(UiResponseFormatter.DETECTED).addContent(rowset);
    }

    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException {
        DetectorParametersConnections connections = new DetectorParametersConnections();
        connections.addImmediateConnection(getRequiredField());
        return connections;
    }
}
