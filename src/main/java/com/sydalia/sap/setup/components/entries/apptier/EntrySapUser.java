/*
 * Points the one-field detector base at "sap-user", with edit changes allowed.
 * EntrySapVerifySystem later sends this value to the verify script as "username".
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * sap user
 * <p>
 * This entry detects the sap user field.
 */
public class EntrySapUser extends CollectionEntryDetectOneField {

    public EntrySapUser(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "sap-user";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }
}
