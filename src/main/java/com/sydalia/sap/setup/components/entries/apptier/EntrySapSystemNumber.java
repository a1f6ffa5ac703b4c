/*
 * Points the one-field detector base at "db-system-number". EntrySapSetParameters copies that
 * value into "detected-system-number", and EntrySapVerifySystem sends it as "system-number".
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This entry detects the system number field.
 */
public class EntrySapSystemNumber extends CollectionEntryDetectOneField {

    public EntrySapSystemNumber(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "db-system-number";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }
}
