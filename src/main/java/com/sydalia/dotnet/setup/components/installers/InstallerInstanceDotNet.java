/*
 * Keeps the registry record of one .NET instance in step with its setup parameters. The
 * constructor binds five registry parameters to keys under a per-server, per-instance path. copy
 * moves values between the setup process and those keys: add and edit call it with true, load with
 * false. The SQL instance and database names are copied only for the SQL type. The type parameter
 * also decides the application code and vendor code reported for the instance.
 */
package com.sydalia.dotnet.setup.components.installers;

import com.sydalia.dotnet.setup.components.processes.SetupProcessAppTierDotNet;
import com.sydalia.dotnet.setup.components.types.DotNetInstanceType;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterComplex;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.infra.setup.core.types.ApplicationCode;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerInstanceDotNet extends InstallerInstance
{
    /**
     * Each field pairs a parameter name with its full registry key. The key is built once in the
     * constructor, so it uses the server and instance names current at construction time.
     */
    private RegistryParameter m_applicationName;
    private RegistryParameter m_sqlInstance;
    private RegistryParameter m_processName;
    private RegistryParameter m_type;
    private RegistryParameterComplex m_dbnames;

    public InstallerInstanceDotNet(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);

        m_applicationName = new RegistryParameter(SetupProcessAppTierDotNet.PARAMETER_APPLICATION_NAME,
                getInstanceRegistryPath() + "/" + SetupProcessAppTierDotNet.PARAMETER_APPLICATION_NAME);
        
        m_sqlInstance = new RegistryParameter(SetupProcessAppTierDotNet.PARAMETER_SQL_INSTANCE,
                getInstanceRegistryPath() + "/" + SetupProcessAppTierDotNet.PARAMETER_SQL_INSTANCE);
        
        m_processName = new RegistryParameter(SetupProcessAppTierDotNet.PARAMETER_PROCESS_NAME,
                getInstanceRegistryPath() + "/" + SetupProcessAppTierDotNet.PARAMETER_PROCESS_NAME);
        
        m_type = new RegistryParameter(SetupProcessAppTierDotNet.PARAMETER_TYPE,
                getInstanceRegistryPath() + "/" + SetupProcessAppTierDotNet.PARAMETER_TYPE);

        // Database names use RegistryParameterComplex, unlike the four single-value parameters.
        m_dbnames = new RegistryParameterComplex(SetupProcessAppTierDotNet.PARAMETER_DB_NAMES,
                getInstanceRegistryPath() + "/" + SetupProcessAppTierDotNet.PARAMETER_DB_NAMES);
    }

    @Override
    protected void registryAdd() throws PssInternalException
    {
        // The instance directory is created before values are copied into it. The path is then
        // synced to the process's proxy by its id.
        RegistryWrapper.createDir(getInstanceRegistryPath(), getSetupProcess());
        copy(true);
        QuickRegistryFileSync.syncFileToProxyByPath(getInstanceRegistryPath(), getSetupProcess().getProxy().getId(), false);
    }

    @Override
    protected void registryRemove() throws PssInternalException
    {
        // Deletes the whole instance path, so every value stored under it goes too.
        RegistryWrapper.delete(getInstanceRegistryPath(), getSetupProcess());
    }

    @Override
    protected void registryEdit() throws PssInternalException
    {
        // Edit repeats add in full: it recreates the directory, copies with true and syncs again.
        registryAdd();
    }

    /**
     * Public because SetupProcessAppTierDotNet calls it while loading stored parameters.
     */
    public void registryLoad() throws PssInternalException
    {
        copy(false);
    }

    @Override
    protected String getApplicationCode() throws PssInternalException
    {
        // The web type maps to the ASP code; every other type, including unknown values, maps to
        // DNT.
        if (DotNetInstanceType.WEB.equals(getSetupProcess().getParameters().getParameterValue(SetupProcessAppTierDotNet.PARAMETER_TYPE, true)))
        {
            return ApplicationCode.ASP.getCode();
        }

        return ApplicationCode.DNT.getCode();
    }

    private void copy(boolean installMode) throws PssInternalException
    {
        m_applicationName.copy(getSetupProcess(), installMode);
        m_processName.copy(getSetupProcess(), installMode);
        m_type.copy(getSetupProcess(), installMode);

        // The type is copied before this check, so on load the type just read decides whether the
        // SQL values are copied too.
        if (DotNetInstanceType.SQL.equals(m_type.getValue()))
        {
            m_sqlInstance.copy(getSetupProcess(), installMode);
            m_dbnames.copy(getSetupProcess(), installMode);
        }
    }

    private String getInstanceRegistryPath() throws PssInternalException
    {
        SetupProcessAppTier setupProcessAppTier = (SetupProcessAppTier) getSetupProcess();
        String serverName = setupProcessAppTier.getInstanceServerName();
        String instanceName = setupProcessAppTier.getInstanceName();
        
        // For example, server "srv1" and instance "inst1" give
        // /registry/instances/dotnet/srv1/inst1.
        return "/registry/instances/dotnet/" + serverName + "/" + instanceName;
    }

    @Override
    protected String getInstanceVendor() throws PssInternalException
    {
        // Stays null when the type matches none of the three known types.
        String instanceVendor = null;
        String type = getSetupProcess().getParameters().getParameterValue(SetupProcessAppTierDotNet.PARAMETER_TYPE, true);
        
        if (DotNetInstanceType.WEB.equals(type))
        {
            instanceVendor = "ASP";
        }
        else if (DotNetInstanceType.GENERAL.equals(type))
        {
            instanceVendor = "NET";
        }
        else if (DotNetInstanceType.SQL.equals(type))
        {
            instanceVendor = "SQL";
        }

        return instanceVendor;
    }
}
