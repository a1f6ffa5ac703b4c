/*
 * Checks that the ASM user name is not empty when ASM installation is chosen. It takes no
 * response, is scoped to "install-asm" and "oracle-asm-user", and is mandatory only in that case.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleAsmUserValidate extends CollectionEntryNoResponse {

    public EntryOracleAsmUserValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("install-asm");
        addScope("oracle-asm-user");
    }

    private boolean isAsm() throws PssInternalException {
        return getParameters().getParameterValueAsBooleanWithDefault("install-asm", false);
    }

    @Override
    protected boolean isMandatory() throws PssInternalException {
        if (!isAsm()) {
            return false;
        }
        return true;
    }

    @Override
    protected void execute() throws PssInternalException {
        // When ASM is off, the empty-value check is skipped, so a blank or missing user name
        // passes.
        if (!isAsm()) {
            return;
        }

        getParameters().validateNotEmpty("oracle-asm-user");
    }
}
