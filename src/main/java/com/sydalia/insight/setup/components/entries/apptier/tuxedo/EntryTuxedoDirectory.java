/*
 * Detection entry whose required field is tuxedo-directory. It reports through isAllowEditChange
 * that editing the detected value is allowed, and it inherits everything else from the one-field
 * detector.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTuxedoDirectory extends CollectionEntryDetectOneField {
    public EntryTuxedoDirectory(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return("tuxedo-directory");
    }

    @Override
    protected boolean isAllowEditChange() {
        return true;
    }
}
