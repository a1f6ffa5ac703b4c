/*
 * Sets a default of port=0 on the complex parameter network-ports when install-network is true.
 * When it is false, the defaults are left untouched and the entry does nothing.
 */
package com.sydalia.insight.setup.components.entries.apptier.tuxedo;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntrySetDynamicPort extends CollectionEntryNoResponse {

    public EntrySetDynamicPort(SetupProcess p_setupProcess) throws PssInternalException {
        super(p_setupProcess);
        addScope("install-network");
    }

    @Override
    protected void execute() throws PssInternalException {
        boolean installNetwork = getParameters().getParameterValueAsBoolean("install-network", true);
        if (installNetwork) {
            // The default is replaced as a whole by this single port=0 value.
            ComplexParameter ports = new ComplexParameter("network-ports", "port=0");
            getDefaults().setDefaultValue(ports);
        }
    }
}
