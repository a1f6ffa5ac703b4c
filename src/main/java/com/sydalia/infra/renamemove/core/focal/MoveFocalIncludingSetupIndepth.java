/*
 * Runs the focal move through the product's own setup process, named "focal-" plus the product
 * code, adjusting parameters before calling the base runSetup. On install the focal server name is
 * switched to the new server; for the web product the client collector's server is also carried
 * over or replaced.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.RegisteredProductWeb;

public class MoveFocalIncludingSetupIndepth extends MoveFocalIncludingSetup
{
    protected String getSetupProcessName() throws PssInternalException
    {
        return "focal-" + getProductCode().getCode();
    }

    @Override
    protected void runSetup(SetupParameters parameters, SetupMode mode, boolean fixConnections) throws PssInternalException
    {
        if (mode instanceof SetupModeInstall)
        {
            parameters.setParameter("focal-server-machine-name", getNewServer());
        }

        if (RegisteredProductWeb.PRODUCT_CODE.equals(getProductCode()))
        {
            handleWebCollectorParameters(parameters, mode);
        }

        super.runSetup(parameters, mode, fixConnections);
    }

    /**
     * Does nothing when the loaded parameters name no collector server. The new collector comes
     * from the user settings, falling back to the old one, so an old c1 with no user value gives
     * old=c1 and new=c1. Both names are recorded in either mode, but the collector name itself
     * changes only on install.
     */
    private void handleWebCollectorParameters(SetupParameters parameters, SetupMode mode) throws PssInternalException
    {
        String oldServer = parameters.getParameterValue("client-collector-server-machine-name", false);
        if (oldServer == null)
        {
            return;
        }

        String newServer = getUserSettings().getParameterValue("client-collector-server-machine-name", false);
        if (newServer == null)
        {
            newServer = oldServer;
        }

        parameters.setParameter("move-rename-collector-old-server-machine-name", oldServer);
        parameters.setParameter("move-rename-collector-new-server-machine-name", newServer);

        if (mode instanceof SetupModeInstall)
        {
            parameters.setParameter("client-collector-server-machine-name", newServer);
        }
    }

}
