/*
 * Detection entry whose required field is instance-name. Unlike the config file and directory
 * entries, isAllowEditChange returns false here, so editing is reported as not allowed.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryTuxedoInstanceName extends CollectionEntryDetectOneField {
    public EntryTuxedoInstanceName(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return("instance-name");
    }

    @Override
    protected boolean isAllowEditChange() {
        return false;
    }
}
