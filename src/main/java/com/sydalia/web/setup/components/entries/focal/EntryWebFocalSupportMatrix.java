package com.sydalia.web.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Implement support matrix for focal
 */
public class EntryWebFocalSupportMatrix extends EntrySupportMatrixForServerParameter
{
    /**
     * Create
     * @param setupProcess the setup process.
     * @throws PssInternalException In case of internal failure.
     */
    public EntryWebFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
    }

    @Override
    protected ComponentInstallationType getComponentInstallationType() throws PssInternalException
    {
        // The focal type is checked here.
        return RegisteredProductWeb.TYPE_FOCAL;
    }

    @Override
    public String getServerParameterName() throws PssInternalException
    {
        // The focal is checked against the focal host.
        return "focal-server-machine-name";
    }
}
