/*
 * Each action runs two component-server scripts, the first with false and the second with true as
 * the last argument. Install takes the first script's input from the Tuxedo setup process, then
 * builds the action-items input by hand; edit simply reruns install. Uninstall builds both inputs
 * itself, naming the instance path under the database server and adding agent counts. The
 * action-items inputs differ only in where the instance id comes from: install allocates it
 * through the process, uninstall reads it from the existing db instance.
 */
package com.sydalia.insight.setup.components.installers.apptiers;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.insight.setup.components.installers.InsightInstallerUtilities;
import com.sydalia.insight.setup.components.processes.SetupProcessAppTierTuxedo;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installs a Tuxedo tier component. The setup process must be a SetupProcessAppTierTuxedo.
 */
public class InstallerInsightTuxedo extends InstallerComponent
{
    //==============
    // Constructors
    //==============

    public InstallerInsightTuxedo(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);
    }

    //====================
    // Abstract Functions
    //====================
    @Override
    protected void doEdit() throws PssInternalException
    {
        // Edit reruns both install scripts, which is why its time estimate equals install's.
        doInstall();
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        SetupProcessAppTierTuxedo process = (SetupProcessAppTierTuxedo) getSetupProcess();
        // The process supplies this input, so its lines are not built in this class.
        ScriptInput input = process.getTuxedoScriptInput();
        runScriptOnComponentServer("is-tuxedo-install", input, true, false);
        
        // A new input replaces the first one, so none of the process-built lines reach the
        // action-items script.
        input = new ScriptInput();
        
        input.setAutoInput(false);
        
        // The bare first line is the component server's folder, while uninstall's first script
        // uses the database server's folder instead.
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        // Both install and uninstall action-items scripts send "0" for this flag.
        input.addLine("is-action-upgrade", "0");

        // Install takes an allocated id, where uninstall below reads the id of the existing db
        // instance.
        input.addLine("instance-id", process.getAllocatedInstanceId(true));
        input.addLine("instance-name", process.getInstanceName());
        input.addLine("tuxedo-version", getParameters().getParameterValue("tuxedo-version", true));
        input.addLine("tuxedo-config-file", getParameters().getParameterValue("tuxedo-config-file", true));
        runScriptOnComponentServer("is-tuxedo-action-items", input, true, true);
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        SetupProcessAppTierTuxedo process = (SetupProcessAppTierTuxedo) getSetupProcess();
        DbServer dbServer = process.getInstanceDbServer();
        ScriptInput input = new ScriptInput();
        input.setAutoInput(false);
        input.addLineWithoutValue(dbServer.getInstallationFolder());
        // For database server "db1" and instance "i1" this line is "/instances/tuxedo/db1/i1".
        input.addLineWithoutValue("/instances/tuxedo/" + dbServer.getName() + "/" + process.getInstanceName());
        InsightInstallerUtilities utilities = new InsightInstallerUtilities();
        // InsightInstallerUtilities appends agent-count input for this component installation
        // after the instance path.
        utilities.addAmountOfAgents(input, getComponentInstallation());
        runScriptOnComponentServer("is-istux-uninstall", input, true, false);
        
        
        input = new ScriptInput();
        
        input.setAutoInput(false);
        input.addLineWithoutValue(getComponentInstallation().getServer().getInstallationFolder());
        input.addLine("is-action-upgrade", "0");
        
        // Reads the id from the existing db instance rather than allocating one as install does.
        input.addLine("instance-id", process.getDbInstance().getId());
        input.addLine("instance-name", process.getInstanceName());
        input.addLine("tuxedo-version", getParameters().getParameterValue("tuxedo-version", true));
        input.addLine("tuxedo-config-file", getParameters().getParameterValue("tuxedo-config-file", true));
        runScriptOnComponentServer("is-istux-uninstall-action-items", input, true, true);
            

    }

    @Override
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return this.getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 10;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        // Uninstall is estimated at 10, the same as install, since it also runs two scripts.
        return 10;
    }

}
