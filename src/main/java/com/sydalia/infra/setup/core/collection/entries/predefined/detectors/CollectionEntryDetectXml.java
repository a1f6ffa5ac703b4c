package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * collection entry that detects by a script returning XML; each child of the filtered element
 * is one detected row
 * ** customize getXmlDetectorConnections() and getXmlFilter()
 */
abstract public class CollectionEntryDetectXml extends CollectionEntryDetectScript {

    /**
     * @return the connections from the XML fields to the parameters
     * @throws PssInternalException internal problem
     */
    protected abstract DetectorParametersConnections getXmlDetectorConnections() throws PssInternalException;

    /**
     * @return flat path of the element whose children are the rows, or null for the root
     */
    protected abstract String getXmlFilter();

    public CollectionEntryDetectXml(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected DetectorParametersConnections getConnections() throws PssInternalException {
        DetectorParametersConnections connections = getXmlDetectorConnections();
        connections.setFilter(getXmlFilter());
        return connections;
    }
}
