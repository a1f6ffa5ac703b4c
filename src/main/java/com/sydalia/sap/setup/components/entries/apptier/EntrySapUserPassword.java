/*
 * Points the one-field detector base at "sap-encrypted-password". EntrySapUserPasswordValidate
 * requires this value, and EntrySapVerifySystem sends it through a password line.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * sap user password.
 *
 * this entry detects the sap password field.
 */
public class EntrySapUserPassword extends CollectionEntryDetectOneField {

    public EntrySapUserPassword(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "sap-encrypted-password";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }
}
