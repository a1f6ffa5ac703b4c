/*
 * An install-only step that reports one time unit for install and zero for edit and uninstall. Its
 * single action clears the shared ProxyServersBelonging state during install, and edit and
 * uninstall change nothing.
 */
package com.sydalia.infra.setup.components.installers.server;

import com.sydalia.infra.communication.core.ProxyServersBelonging;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Resets the proxy/server belonging mapping as the last install step.
 */
public class InstallerServerResetProxyBelonging extends InstallerComponent {
    /**
     * Install-time estimate in the same units as the other getTimeEstimation methods; edit and
     * uninstall report zero because they do no work.
     */
    private final static int TIME = 1;

    public InstallerServerResetProxyBelonging(SetupProcess process, ComponentInstallation componentInstallation) throws PssInternalException {
        super(process, componentInstallation);
    }


    @Override
    protected InstallerPriority getPriority() {
        // Asks for the final slot in install ordering, so the reset comes after the other
        // components' install work.
        return InstallerPriority.INSTALL_LAST;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        return 0;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        return TIME;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 0;
    }

    @Override
    protected void doInstall() throws PssInternalException {
        //Reset the belonging mapping
        ProxyServersBelonging.reset();
    }

    @Override
    protected void doUninstall() throws PssInternalException {
        //Do nothing here
    }

    @Override
    protected void doEdit() throws PssInternalException {
        //Do nothing here
    }

}
