package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Implement the support matrix for the client collector.
 */
public class EntryWebCollectorSupportMatrix extends EntrySupportMatrixForServerParameter
{
    /**
     * Create the entry.
     * @param setupProcess the setup process.
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebCollectorSupportMatrix(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
    {
        // The client collector type is checked here.
        return RegisteredProductWeb.TYPE_CLIENT_COLLECTOR;
    }

    @Override
    public String getServerParameterName() throws PssInternalException
    {
        // The collector is checked against its own server parameter, not
        // focal-server-machine-name.
        return "client-collector-server-machine-name";
    }
}
