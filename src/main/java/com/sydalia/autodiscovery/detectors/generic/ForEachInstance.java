package com.sydalia.autodiscovery.detectors.generic;

import org.jdom.Element;

/**
 * Runs its children once per instance of the target host.
 */
public class ForEachInstance extends AbstractCommand {
    public ForEachInstance(AbstractCommand parentCommand, Element commandElement, int commandChildIndex) throws GenericDetectorException {
        super(parentCommand, commandElement, commandChildIndex);
    }

    protected CommandOutput run0(String targetHostName, String targetOSType, int instanceIndex) {
        return null;
    }
}
