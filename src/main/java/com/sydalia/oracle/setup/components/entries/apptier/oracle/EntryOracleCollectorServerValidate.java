/*
 * Checks the server chosen in "collector-server-machine-name" against the support matrix for the
 * Oracle collector installation type. It reuses the shared support-matrix entry and supplies only
 * the parameter and component type to check.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class EntryOracleCollectorServerValidate extends EntrySupportMatrixForServerParameter {

    public EntryOracleCollectorServerValidate(SetupProcess setupProcess) throws PssInternalException {
        super(setupProcess);
    }

    /**
     * Matches the type given to EntryOracleCollectorServer, so the offered server and the
     * validated server refer to the same component.
     */
    @Override
    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
        return RegisteredProductOracle.TYPE_COLLECTOR;
    }

    @Override
    public String getServerParameterName() throws PssInternalException {
        return "collector-server-machine-name";
    }
}
