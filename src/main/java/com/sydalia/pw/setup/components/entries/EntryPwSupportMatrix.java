package com.sydalia.pw.setup.components.entries;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameterOptional;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Checks the PW focal type against the support matrix for the machine given in
 * "pw-server-machine-name", when "install-pw" asks for PW.
 */
public class EntryPwSupportMatrix extends EntrySupportMatrixForServerParameterOptional {
    public EntryPwSupportMatrix(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess, "install-pw");
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
        return RegisteredProductPw.TYPE_FOCAL;
    }

    @Override
    public String getServerParameterName() throws PssInternalException {
        return "pw-server-machine-name";
    }
}
