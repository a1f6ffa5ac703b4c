/*
 * Validates the chosen ASM port without asking for input. It is scoped to "install-asm" and
 * "oracle-asm-port", is mandatory only when ASM installation is on, and skips the check otherwise.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleAsmPortValidate extends CollectionEntryNoResponse {

    public EntryOracleAsmPortValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
        addScope("install-asm");
        addScope("oracle-asm-port");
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
        // Repeats the ASM check so that a run with ASM off never validates a port the disabled
        // port entry did not collect.
        if (!isAsm()) {
            return;
        }

        getParameters().validatePort("oracle-asm-port", true);
    }
}
