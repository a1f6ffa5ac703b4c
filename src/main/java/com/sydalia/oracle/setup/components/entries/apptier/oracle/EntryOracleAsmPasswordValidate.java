/*
 * Validation step for the ASM password that takes no user response. Its scopes tie it to the
 * "install-asm" and "oracle-asm-encrypted-password" parameters, and it is mandatory only when ASM
 * installation is on.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleAsmPasswordValidate extends CollectionEntryNoResponse {

    public EntryOracleAsmPasswordValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("install-asm");
        addScope("oracle-asm-encrypted-password");
    }

    private boolean isAsm() throws PssInternalException {
        return getParameters().getParameterValueAsBooleanWithDefault("install-asm", false);
    }

    /**
     * Returns false when "install-asm" is absent or false, so the entry is optional for
     * installations without ASM.
     */
    @Override
    protected boolean isMandatory() throws PssInternalException {
        if (!isAsm()) {
            return false;
        }

        return true;
    }

    @Override
    protected void execute() throws PssInternalException {
    }
}
