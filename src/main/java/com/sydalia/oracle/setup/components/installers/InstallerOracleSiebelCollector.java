/*
 * Installs and removes the Siebel collector on its component server by running named scripts whose
 * key/value input is built from setup parameters. Install first runs the setup script with the
 * gateway server, enterprise name, user, password and path. It then runs an action-items script
 * that gets only the server's installation folder. Edit repeats the install. Uninstall runs the
 * removal script and then its action-items script, both with the folder input.
 */
package com.sydalia.oracle.setup.components.installers;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

public class InstallerOracleSiebelCollector extends InstallerComponent {
    public InstallerOracleSiebelCollector(final SetupProcess setupProcess,
                                          final ComponentInstallation componentInstallation) throws
            PssInternalException {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException {
        // Edit has no path of its own: it reruns the full install with the current parameter
        // values, so both install scripts run again.
        doInstall();
    }

    @Override
    protected void doInstall() throws PssInternalException {
        final SetupParameters parameters = getSetupProcess().getParameters();
        ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLine("gateway-server", parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER, true));
        // The enterprise name is read from the generic "instance-name" parameter, not from a
        // Siebel constant, so renaming that parameter elsewhere must be mirrored here.
        scriptInput.addLine("enterprise-name", parameters.getParameterValue("instance-name", true));
        scriptInput.addLine("username", parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_USER, true));
        // The value comes from the encrypted-password parameter and goes in through
        // addPasswordLine, not addLine, so it is kept apart from the plain lines.
        scriptInput.addPasswordLine("password", parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_ENCRYPTED_PASSWORD, true));
        scriptInput.addLine("path", parameters.getParameterValue(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH, true));
        runScriptOnComponentServer("or-siebel-install", scriptInput, true, false);

        // A new ScriptInput is built for the second script so none of the credential lines above
        // reach it; it holds only the installation folder, as a line with no key.
        scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        runScriptOnComponentServer("or-siebel-action-items", scriptInput, true, true);
    }

    @Override
    protected void doUninstall() throws PssInternalException {
        final ScriptInput scriptInput = new ScriptInput();
        scriptInput.setAutoInput(false);
        scriptInput.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        runScriptOnComponentServer("or-siebel-uninstall", scriptInput, true, false);
        // Both uninstall scripts get the same input object, which holds only the installation
        // folder; removal runs before its action items.
        runScriptOnComponentServer("or-siebel-uninstall-action-items", scriptInput, true, true);
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException {
        // Edit time equals install time (10) because doEdit just calls doInstall.
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException {
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException {
        return 10;
    }
}
