/*
 * Drives server-side scripts in two steps for each direction: install runs "is-os-install" and
 * then "is-os-action-items", and uninstall runs "is-isos-uninstall" and then
 * "is-isos-uninstall-action-items". Edit repeats the install steps. Both directions share
 * getInstancePath and getActionItemsInput, so the instance path and the action-item lines have the
 * same form either way. They differ in two ways: where the first folder line comes from, and which
 * instance id the action items carry.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installs and removes the Insight OS agent of an OS tier on its server, with the action items
 * that go with it, as the other Insight tier installers do for their technology.
 */
public class InstallerInsightOs extends InstallerComponent
{
    public InstallerInsightOs(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        // Edit reruns the full install, with the same scripts and the same input.
        doInstall();
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        ScriptInput input = new ScriptInput();
        // Lines reach the script in the order they are added: the component server's installation
        // folder first, then the instance path.
        input.setAutoInput(false);
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        input.addLineWithoutValue(getInstancePath(process));
        runScriptOnComponentServer("is-os-install", input, true, false);

        // Install passes the instance id allocated for this process, while uninstall passes the id
        // of the stored DB instance.
        runScriptOnComponentServer("is-os-action-items", getActionItemsInput(process, process.getAllocatedInstanceId(true)), true, true);
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        // Uninstall takes the folder from the instance's DB server, not from the component's
        // server as install does.
        DbServer dbServer = process.getInstanceDbServer();
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(dbServer.getInstallationFolder());
        input.addLineWithoutValue(getInstancePath(process));
        // The agent count is added after the two path lines, so it follows them in the uninstall
        // input.
        new InsightInstallerUtilities().addAmountOfAgents(input, getComponentInstallation());
        runScriptOnComponentServer("is-isos-uninstall", input, true, false);

        // The action items here use the existing DB instance's id, because uninstall works on an
        // instance that is already recorded.
        runScriptOnComponentServer("is-isos-uninstall-action-items", getActionItemsInput(process, process.getDbInstance().getId()), true, true);
    }

    /**
     * Server "srv1" and instance "srv1" give "/instances/os/srv1/srv1".
     */
    private String getInstancePath(SetupProcessAppTier process) throws PssInternalException
    {
        return "/instances/os/" + process.getInstanceServerName() + "/" + process.getInstanceName();
    }

    private ScriptInput getActionItemsInput(SetupProcessAppTier process, int instanceId) throws PssInternalException
    {
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        // "is-action-upgrade" is always "0", for both install and uninstall.
        input.addLine("is-action-upgrade", "0");
        input.addLine("instance-id", instanceId);
        input.addLine("instance-name", process.getInstanceName());
        return input;
    }

    @Override
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        // Edit costs the same as install because doEdit runs doInstall.
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 10;
    }
}
