package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * collection entry whose detection is a rowset of rows already named by parameters
 * ** customize getRowset() and getConnections()
 */
abstract public class CollectionEntryDetectRowset extends CollectionEntryDetect {

    /**
     * @return the detected rowset, or null when nothing can be detected
     * @throws PssInternalException failed detecting
     */
    protected abstract Element getRowset() throws PssInternalException;

    public CollectionEntryDetectRowset(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected Element getDetectedSection() throws PssInternalException {
        Element rowset = getRowset();
        if (rowset == null) {
            return null;
        }
        return new Element(UiResponseFormatter.DETECTED).addContent(rowset);
    }
}
