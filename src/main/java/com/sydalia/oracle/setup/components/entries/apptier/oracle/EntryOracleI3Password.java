package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Collects the encrypted password of the collector's own Oracle user ("oracle-i3-user"); the user
 * may always edit it.
 */
public class EntryOracleI3Password extends CollectionEntryDetectOneField {
    public EntryOracleI3Password(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-i3-encrypted-password";
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }
}
