package com.sydalia.infra.setup.core.collection.entries.predefined.detectors;

import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * collection entry that detects through an auto-discovery script; the instances the response
 * lists under servers/server/instances are the detected rows
 */
abstract public class CollectionEntryDetectAutoDiscoveryScript extends CollectionEntryDetectXml {

    public static final String INSTANCES_FILTER = "servers/server/instances";

    public CollectionEntryDetectAutoDiscoveryScript(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getXmlFilter() {
        return INSTANCES_FILTER;
    }
}
