/*
 * Collects the dbms-service parameter through the one-field detector base; EntryPwDbVerify adds it
 * to its own scope once install-pw is true.
 */
package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryPwDbmsServiceName extends CollectionEntryDetectOneField {
    public EntryPwDbmsServiceName(SetupProcess p_System) throws PssInternalException {
        super(p_System);
    }

    protected String getRequiredField() throws PssInternalException {
        return "dbms-service";
    }

    protected String getValue() throws PssInternalException {
        // The detected value is always the empty string, whatever the process state.
        return "";
    }
}
