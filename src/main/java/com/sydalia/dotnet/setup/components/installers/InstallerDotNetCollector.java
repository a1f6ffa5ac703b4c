/*
 * Installs, edits and uninstalls the collector of a .NET instance. Each action fills a ScriptInput
 * with instance details and stored setup parameters, then runs named scripts on the component
 * server in a fixed order. Install and edit share the private doInstall, and the chosen
 * SetupMode's code, upper-cased, becomes the install-mode line. Which optional lines are filled
 * depends on the type parameter: SQL connection values only for the SQL type, the application name
 * only for the web type. The edit time estimate uses the same runScripts check as doEdit, so the
 * estimate and the work done agree.
 */
package com.sydalia.dotnet.setup.components.installers;

import com.sydalia.dotnet.setup.components.processes.SetupProcessAppTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerUtilities;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class InstallerDotNetCollector extends InstallerComponent
{
    public InstallerDotNetCollector(
            SetupProcess setupProcess, 
            ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        // Uses the shared routine with SetupModeInstall, so the scripts receive the install mode
        // code.
        doInstall(new SetupModeInstall());
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        // The cast assumes the running process is a SetupProcessAppTierDotNet; any other process
        // type fails here with ClassCastException.
        SetupProcessAppTierDotNet setupProcessAppTierDotNet = (SetupProcessAppTierDotNet) getSetupProcess();
        SetupParameters parameters = setupProcessAppTierDotNet.getParameters();
        // Edit reruns the full install script sequence in edit mode, but only when runScripts
        // allows it; otherwise edit does nothing.
        if (runScripts(parameters))
        {
            doInstall(new SetupModeEdit());
        }
    }

    /**
     * Returns false only when the type parameter equals DotNetInstanceType.WEB, and true for every
     * other value. getTimeEstimationEdit also calls this, so both follow one rule.
     */
    private boolean runScripts(SetupParameters parameters) throws PssInternalException
    {
        String type = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_TYPE, true);

        if (DotNetInstanceType.WEB.equals(type))
        {
            // web instances run no scripts on edit.
            return false;
        }

        return true;
    }

    /**
     * Despite its name, the parameter receives either SetupModeInstall or SetupModeEdit, and only
     * its code is used, as the install-mode line.
     */
    private void doInstall(SetupMode setupModeEdit) throws PssInternalException
    {
        // These start empty so the four SQL lines further down are written for every type; non-SQL
        // types send empty strings rather than leaving the lines out.
        String sqlInstance = "";
        String sqlUser = "";
        String sqlPassword = "";
        String dbNames = "";

        SetupProcessAppTierDotNet setupProcessAppTierDotNet = (SetupProcessAppTierDotNet) getSetupProcess();
        SetupParameters parameters = setupProcessAppTierDotNet.getParameters();
        ScriptInput scriptInput = new ScriptInput();

        scriptInput.setAutoInput(false);
        scriptInput.addLine("home-dir", setupProcessAppTierDotNet.getInstanceDbServer().getInstallationFolder());
        scriptInput.addLine("instance-id", setupProcessAppTierDotNet.getAllocatedInstanceId(true));
        scriptInput.addLine("instance-name", setupProcessAppTierDotNet.getInstanceName());
        scriptInput.addLine("process-name", parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_PROCESS_NAME, true));
        String type = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_TYPE, true);
        scriptInput.addLine("type" , type);
        // Uninstall calls this with true as the first flag; install and edit pass false for both.
        new InstallerUtilities().addAmountOfAgents(scriptInput, "agents-amount", getComponentInstallation(), false, false); 
        scriptInput.addLine("install-mode" , EnhancedString.upper(setupModeEdit.getCode()));

        // Only the SQL type reads the connection parameters. The password line carries the stored
        // encrypted-password parameter value as it stands.
        if (DotNetInstanceType.SQL.equals(type))
        {
            sqlInstance = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_SQL_INSTANCE, true);
            sqlUser = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_SQL_USER, true);
            sqlPassword = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_SQL_ENCRYPTED_PASSWORD, true);
            dbNames = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_DB_NAMES, true);
        }
        
        // For the web type, application-name is added before the SQL lines, so the line order in
        // the script input depends on the type.
        if (DotNetInstanceType.WEB.equals(type))
        {
            scriptInput.addLine("application-name", 
                    parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_APPLICATION_NAME, true));
        }
        
        scriptInput.addLine("sql-server-instance-name", sqlInstance);
        scriptInput.addLine("userid", sqlUser);
        scriptInput.addLine("password", sqlPassword);
        scriptInput.addLine("db-names", dbNames);

        // The three scripts run in this order and share one input; only the last passes true as
        // its final flag.
        runScriptOnComponentServer("dn-col-install", scriptInput, true, false);
        runScriptOnComponentServer("dn-col-post-install", scriptInput, true, false);
        runScriptOnComponentServer("dn-col-install-action-items", scriptInput, true, true);
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        // Uninstall input repeats the install lines except instance-id, install-mode, userid,
        // password and db-names.
        SetupProcessAppTierDotNet setupProcessAppTierDotNet = (SetupProcessAppTierDotNet) getSetupProcess();
        SetupParameters parameters = setupProcessAppTierDotNet.getParameters();
        ScriptInput scriptInput = new ScriptInput();

        scriptInput.setAutoInput(false);
        scriptInput.addLine("home-dir", setupProcessAppTierDotNet.getInstanceDbServer().getInstallationFolder());
        scriptInput.addLine("instance-name", setupProcessAppTierDotNet.getInstanceName());
        scriptInput.addLine("process-name", parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_PROCESS_NAME, true));
        String type = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_TYPE, true);
        scriptInput.addLine("type" , type);
        // Unlike install, the first flag is true here.
        new InstallerUtilities().addAmountOfAgents(scriptInput, "agents-amount", getComponentInstallation(), true, false); 
        String sqlInstance = "";
        
        if (DotNetInstanceType.SQL.equals(type))
        {
            sqlInstance = parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_SQL_INSTANCE, true);
        }
        
        // Written for every type, empty unless the type is SQL.
        scriptInput.addLine("sql-server-instance-name", sqlInstance);

        if (DotNetInstanceType.WEB.equals(type))
        {
            scriptInput.addLine("application-name", 
                    parameters.getParameterValue(SetupProcessAppTierDotNet.PARAMETER_APPLICATION_NAME, true));
        }

        // The uninstall script runs before its action-items script, and only the action-items call
        // passes true as the last flag.
        runScriptOnComponentServer("dn-col-uninstall", scriptInput, true, false);        
        runScriptOnComponentServer("dn-col-uninstall-action-items", scriptInput, true, true);        
    }

    @Override
    protected InstallerPriority getPriority()
    {
        return InstallerPriority.INSTALL_NORMAL;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        // Fixed estimate; the edit estimate reuses this value when scripts run.
        return 15;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 10;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        // For example, the web type gives 0 and any other type gives the install estimate of 15.
        SetupParameters parameters = getSetupProcess().getParameters();
        
        if (runScripts(parameters))
        {
            return getTimeEstimationInstall();
        }
        
        return 0;
    }
}
