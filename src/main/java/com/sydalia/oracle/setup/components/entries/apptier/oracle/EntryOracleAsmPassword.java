/*
 * Collects the encrypted ASM password as the single detected field
 * "oracle-asm-encrypted-password". The entry is enabled only when the "install-asm" parameter is
 * true, and it reports edit changes as allowed.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectOneField;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleAsmPassword extends CollectionEntryDetectOneField {

    public EntryOracleAsmPassword(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * A missing "install-asm" parameter reads as false. The entry therefore stays disabled until
     * ASM installation is chosen.
     */
    private boolean isAsm() throws PssInternalException {
        return getParameters().getParameterValueAsBooleanWithDefault("install-asm", false);
    }

    @Override
    protected boolean isEnabled() throws PssInternalException {
        if (!isAsm()) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean isAllowEditChange() throws PssInternalException {
        return true;
    }

    @Override
    protected String getRequiredField() throws PssInternalException {
        return "oracle-asm-encrypted-password";
    }
}
