/*
 * Installs and removes storage support for an Oracle collector on its component server, choosing
 * the steps from the installation type, the mode, the operating system and the number of database
 * instances on the server. Install and edit act only in install mode. Every type except Veritas
 * gets the storage install script, and the symmetric-mapping type also gets an EMC action-items
 * script. Uninstall runs the storage removal script only for a non-Veritas type on Windows when
 * the server holds at most one database instance. Both storage scripts use one input built by
 * getInput.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.setup.core.types.os.types.FactoryOsType;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerOracleStorage extends InstallerComponent {
    public InstallerOracleStorage(final SetupProcess setupProcess,
                                  final ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
        doInstall();
    }

    @Override
    protected void doInstall() throws PssInternalException {
        // Any mode other than SetupModeInstall skips all steps, so an edit, which calls this
        // method, does nothing in another mode.
        if (!(getComponentInstallation().getMode() instanceof SetupModeInstall)) {
            return;
        }

        // Only Veritas storage is excluded here; a symmetric-mapping installation passes this
        // check too, so it gets both the storage install and the EMC items below.
        if (!getComponentInstallation().getComponentInstallationType().equals(RegisteredProductOracle.TYPE_VERITAS_STORAGE)) {
            installStorage();
        }

        if (getComponentInstallation().getComponentInstallationType().equals(RegisteredProductOracle.TYPE_SYMMETRIC_MAPPING)) {
            emcActionItems();
        }
    }

    private void emcActionItems() throws PssInternalException {
        // The EMC script gets an empty input, and auto-input is not switched off as it is for the
        // other scripts here.
        final ScriptInput scriptInput = new ScriptInput();
        runScriptOnComponentServer("or-action-items-emc", scriptInput, false, false);
    }

    private ScriptInput getInput() throws PssInternalException {
        // The cast requires this installer to run under a SetupProcessAppTier; any other
        // SetupProcess raises ClassCastException here.
        final SetupProcessAppTier appTierProcess = (SetupProcessAppTier) getSetupProcess();
        final ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLine("db-server", appTierProcess.getInstanceServerName());
        scriptInput.addLine("db-instance", appTierProcess.getInstanceName());
        // storage-type sends the code of the installation type, so the same script serves each
        // non-Veritas storage type.
        scriptInput.addLine("storage-type", getComponentInstallation().getComponentInstallationType().getInstallationCode().getCode());
        scriptInput.addLine("vxpoint-installed", appTierProcess.getParameters().getParameterValue("install-veritas-storage", true));
        return scriptInput;
    }

    private void installStorage() throws PssInternalException {
        runScriptOnComponentServer("or-install-storage", getInput(), true, false);
    }

    private void uninstallStorage() throws PssInternalException {
        runScriptOnComponentServer("or-uninstall-storage", getInput(), true, false);
    }

    @Override
    protected void doUninstall() throws PssInternalException {
        if (getComponentInstallation().getComponentInstallationType().equals(RegisteredProductOracle.TYPE_VERITAS_STORAGE)) {
            return;
        }

        // Removal waits until this is the last instance: with 2 instances on the server
        // isLastCollector returns false and nothing runs, while with 1 or 0 it goes on.
        if (!isLastCollector()) {
            return;
        }

        if (!isWindows()) {
            return;
        }

        uninstallStorage();
    }

    private boolean isWindows() throws PssInternalException {
        if (getComponentInstallation().getServer().getOsFlavor().equals(FactoryOsType.WIN)) {
            return true;
        }
        return false;
    }

    private boolean isLastCollector() throws PssInternalException {
        // Loads the instances recorded for this collector's server; only the count is used.
        final DbInstances dbInstances = DbInstances.loadByServer(this.getComponentInstallation().getServer(), false);
        if (dbInstances.size() > 1) {
            return false;
        }
        return true;
    }

    @Override
    protected InstallerPriority getPriority() {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        // Install and edit each estimate 10, while uninstall adds 0 whatever path it takes.
        return 0;
    }
}
