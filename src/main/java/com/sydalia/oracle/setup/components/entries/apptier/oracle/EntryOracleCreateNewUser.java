/*
 * Collects the "oracle-create-new-user" flag as a single detected field whose default is true.
 * Unlike the neighbouring entries, it does not override isAllowEditChange.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleCreateNewUser extends CollectionEntryDetectOneField {

    public EntryOracleCreateNewUser(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-create-new-user";
    }

    @Override
    protected void handleDefaults() throws PssInternalException {
        // Keys the default by getRequiredField, so it always lands on the collected field.
        getDefaults().setDefaultValue(getRequiredField(), true);
    }
}
