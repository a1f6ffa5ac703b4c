/*
 * Collects the DBA user's encrypted password under the key shared with OracleDbaUser, which reads
 * it back from the process parameters.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collects the encrypted password of the DBA user (EntryOracleDbaUser); the user may always edit
 * it.
 */
public class EntryOracleDbaPassword extends CollectionEntryDetectOneField {
    public EntryOracleDbaPassword(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        // Using the constant keeps this entry and OracleDbaUser.getDbaEncryptedPassword on the
        // same key.
        return OracleDbaUser.PARAMETER_DBA_ENCRYPTED_PASSWORD;
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }
}
