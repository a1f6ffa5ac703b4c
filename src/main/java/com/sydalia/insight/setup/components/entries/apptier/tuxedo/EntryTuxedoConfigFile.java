/*
 * Detection entry whose required field is tuxedo-config-file. It reports through isAllowEditChange
 * that editing the detected value is allowed, and it inherits everything else from the one-field
 * detector.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTuxedoConfigFile extends CollectionEntryDetectOneField {
    public EntryTuxedoConfigFile(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return("tuxedo-config-file");
    }

    @Override
    protected boolean isAllowEditChange() {
        return true;
    }
}
