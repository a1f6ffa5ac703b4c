/*
 * Runs the focal move through the shared "framework" setup process, where each setup run is an
 * edit that flips a product's install flag rather than a separate install or uninstall. Only the
 * pw, alerts, foresight and insight products get flags set; for any other product the parameters
 * pass through unchanged.
 */
package com.sydalia.infra.renamemove.core.focal;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;

public class MoveFocalIncludingSetupFramework extends MoveFocalIncludingSetup
{
    protected String getSetupProcessName() throws PssInternalException
    {
        return "framework";
    }

    @Override
    protected void runSetup(SetupParameters parameters, SetupMode mode, boolean fixConnections) throws PssInternalException
    {
        // The requested mode only sets the flag values; the process itself always runs in EDIT
        // mode, and fixConnections is passed through.
        updateParameters(parameters, mode);
        super.runSetup(parameters, FactorySetupMode.EDIT, fixConnections);
    }

    private void updateParameters(SetupParameters parameters, SetupMode mode) throws PssInternalException
    {
        if (getProductCode().equals(RegisteredProductPw.PRODUCT_CODE))
        {
            updateParameters(parameters, mode, "pw-server-machine-name", "install-pw");
        }
        else if (getProductCode().equals(RegisteredProductAlertsFocal.PRODUCT_CODE))
        {
            updateParameters(parameters, mode, "alerts-server-machine-name", "install-alerts");
        }
        else if (getProductCode().equals(RegisteredProductForesight.PRODUCT_CODE))
        {
            updateParameters(parameters, mode, "foresight-server-machine-name", "install-foresight");
        }
        else if (getProductCode().equals(RegisteredProductInsight.PRODUCT_CODE))
        {
            updateParameters(parameters, mode, "insight-server-machine-name", "install-insight");
        }
    }

    /**
     * Uninstall sets the install flag to false and leaves the server name as loaded. Install sets
     * it to true and points the server name at the new server; for pw, for example, that gives
     * install-pw=true and pw-server-machine-name set to the new server.
     */
    private void updateParameters(SetupParameters parameters, SetupMode mode, String serverParameterName, String installParameterName) throws PssInternalException
    {
        boolean install = true;
        if (mode instanceof SetupModeUninstall)
        {
            install = false;
        }

        parameters.setParameter(installParameterName, install);
        if (install)
        {
            parameters.setParameter(serverParameterName, getNewServer());
        }
    }
}
