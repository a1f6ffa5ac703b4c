/*
 * Installs or edits a VMware collector component by building one script input from the VMware
 * app-tier setup process and running two scripts on the component's server with it. Edit and
 * install both go through the private doInstall(SetupMode). That method casts the process and
 * lists the installation folder with the instance, vCenter and SSL parameters. It then runs the
 * install script followed by the action-items script. Priority is normal, and each time estimate
 * is 5.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierVmware;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerVmwareCollector extends InstallerComponent {
    public InstallerVmwareCollector(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
        // Edit reuses the install sequence, differing only in the EDIT mode value handed over.
        doInstall(FactorySetupMode.EDIT);
    }

    @Override
    protected void doInstall() throws PssInternalException {
        doInstall(FactorySetupMode.INSTALL);
    }

    @Override
    protected void doUninstall() throws PssInternalException {
        SetupProcessAppTierVmware process = (SetupProcessAppTierVmware)getSetupProcess();

        ScriptInput scriptInputSelect = new ScriptInput();
        scriptInputSelect.addLineDirect("instance-name", process);
        scriptInputSelect.addLineDirect("instance-server-machine-name", process);
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        // Edit reports the same figure as install, so both are 5.
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        return 5;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 5;
    }

    /**
     * The cast throws ClassCastException if this installer runs under a process that is not the
     * VMware app-tier kind.
     */
    private void doInstall(SetupMode setupMode) throws PssInternalException {
        SetupProcessAppTierVmware setupProcess = (SetupProcessAppTierVmware)getSetupProcess();

        ScriptInput scriptInputInstall = new ScriptInput();
        scriptInputInstall.setAutoInput(false);
        // The first line carries the component server's installation folder with no parameter
        // name, and the named parameter lines follow in the fixed order below.
        scriptInputInstall.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        scriptInputInstall.addLineDirect("instance-name", setupProcess);
        scriptInputInstall.addLineDirect("vmware-center-port", getSetupProcess());
        scriptInputInstall.addLineDirect("vmware-center-user", getSetupProcess());
        scriptInputInstall.addLineDirect("vmware-center-encrypted-password", getSetupProcess());

        scriptInputInstall.addLineDirect("instance-server-machine-name", setupProcess);

        scriptInputInstall.addLineDirect("vmware-center-use-ssl-configuration", getSetupProcess());
        scriptInputInstall.addLineDirect("vmware-center-ssl-use-certificate", getSetupProcess());
        scriptInputInstall.addLineDirect("vmware-center-exclude-servers", getSetupProcess());

        // Both scripts receive the same input object: the install script runs first and the
        // action-items script second, and the two calls differ only in the last flag.
        runScriptOnComponentServer("is-vc-install", scriptInputInstall, true, false);
        runScriptOnComponentServer("is-vc-action-items", scriptInputInstall, true, true);
    }
}
