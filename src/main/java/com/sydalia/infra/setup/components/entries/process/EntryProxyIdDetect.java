/*
 * Setup entry that detects the single field "detected-proxy-id" through the generic one-field
 * detector.
 */
package com.sydalia.infra.setup.components.entries.process;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryProxyIdDetect extends CollectionEntryDetectOneField
{
    //C'tor
    public EntryProxyIdDetect(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    //Overridden
    @Override
    protected String getRequiredField() throws PssInternalException
    {
        // The same parameter key that EntryProxyId fills as its default.
        return "detected-proxy-id";
    }
}
