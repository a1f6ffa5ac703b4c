/*
 * Keeps a Siebel instance's settings under a per-server registry directory and links the Siebel
 * database record to the database instance it runs on. The constructor fills an ordered list of
 * registry parameters, each keyed by a path built from the app-tier process's server name. copy
 * walks that list in install mode when writing and in load mode when reading back. Install, edit
 * and delete wrap the inherited steps by adding, re-adding or removing the instance dependency,
 * and edit rewrites the registry through the same path as add. Subclasses supply the database
 * instance and may append parameters.
 */
package com.sydalia.siebel.setup.components.installers;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceDependency;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.installers.predefined.InstallerInstance;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.registry.RegistryParameter;
import com.sydalia.infra.setup.core.registry.RegistryParameterEncrypted;
import com.sydalia.infra.setup.core.registry.RegistryWrapper;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessAppTierSiebel;

import java.util.LinkedList;

public abstract class InstallerInstanceSiebel extends InstallerInstance
{
    /**
     * Parameters are kept in insertion order, and copy visits them in that order.
     */
    private LinkedList<RegistryParameter> m_registryParameters;

    public InstallerInstanceSiebel(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess);
        // The list must exist before setRegistryParameters runs, because every
        // addRegistryParameter call appends to it.
        m_registryParameters = new LinkedList<>();
        setRegistryParameters();
    }

    /**
     * Subclasses return the database instance that the Siebel instance depends on; it is the first
     * argument of the dependency.
     */
    protected abstract DbInstance getDatabaseInstance() throws PssInternalException;

    protected void addInstancesDependency() throws PssInternalException
    {
        handleDependency(true);
    }

    protected void removeInstancesDependency() throws PssInternalException
    {
        handleDependency(false);
    }

    private void handleDependency(boolean addOrUpdate) throws PssInternalException
    {
        // The cast requires the setup process to be a SetupProcessAppTierSiebel; any other process
        // type throws ClassCastException here.
        SetupProcessAppTierSiebel process = (SetupProcessAppTierSiebel) getSetupProcess();
        DbInstance siebelInstance = process.getDbInstance();
        DbInstance databaseInstance = getDatabaseInstance();
        // The dependency is rebuilt from both instances on every call, so add and delete act on
        // the pair as resolved at that moment.
        DbInstanceDependency dbInstanceDependency = new DbInstanceDependency(databaseInstance, siebelInstance,
                false);
        if (addOrUpdate)
        {
            dbInstanceDependency.addOrUpdate();
        }
        else
        {
            dbInstanceDependency.delete();
        }
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        super.doInstall();
        // The dependency is added only after the inherited install returns; if that install
        // throws, no link is created.
        addInstancesDependency();
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        super.doEdit();
        // Removing before adding replaces any existing link with one built from the instances as
        // they are after the inherited edit.
        removeInstancesDependency();
        addInstancesDependency();
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        // The link is removed before the inherited delete runs.
        removeInstancesDependency();
        super.doDelete();
    }

    private void setRegistryParameters() throws PssInternalException
    {
        // Six parameters are registered; only the password one is encrypted, and it is the only
        // one that receives LoadPasswords in copy.
        addRegistryParameter(new RegistryParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_PATH,
                getInstanceRegistryPath("path")));
        addRegistryParameter(
                new RegistryParameter("instance-name", getInstanceRegistryPath("siebel-enterprise-name")));
        addRegistryParameter(new RegistryParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_USER,
                getInstanceRegistryPath("user")));
        addRegistryParameter(
                new RegistryParameterEncrypted(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_ENCRYPTED_PASSWORD,
                        getInstanceRegistryPath("password"), true));
        addRegistryParameter(
                new RegistryParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_GATEWAY_SERVER,
                        getInstanceRegistryPath("gateway-server")));
        addRegistryParameter(
                new RegistryParameter(SetupProcessAppTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME,
                        getInstanceRegistryPath("database")));
    }

    protected void addRegistryParameter(RegistryParameter registryParameter)
    {
        m_registryParameters.add(registryParameter);
    }

    protected String getInstanceRegistryPath(String key) throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        // For key "user" and server name "srv1" this yields
        // "/registry/instances/siebel/srv1/user"; an empty key yields the instance directory
        // "/registry/instances/siebel/srv1/".
        return "/registry/instances/siebel/" + process.getInstanceServerName() + "/" + key;
    }

    @Override
    protected void registryAdd() throws PssInternalException
    {
        String instancePath = getInstanceRegistryPath("");
        // The directory is created before the parameters are copied into it, and afterwards the
        // whole directory is synced to the process's proxy.
        RegistryWrapper.createDir(instancePath, getSetupProcess());
        // Install mode with no LoadPasswords, so encrypted parameters receive null here.
        copy(true, null);
        QuickRegistryFileSync.syncFileToProxyByPath(instancePath, getSetupProcess().getProxy().getId(), false);
    }

    private void copy(boolean isInstallMode, LoadPasswords loadPasswords) throws PssInternalException
    {
        for (RegistryParameter parameter : m_registryParameters)
        {
            // Encrypted parameters take the extra LoadPasswords argument; plain parameters are
            // copied with only the process and the mode.
            if (parameter instanceof RegistryParameterEncrypted)
            {
                RegistryParameterEncrypted parameterEncrypted = (RegistryParameterEncrypted) parameter;
                parameterEncrypted.copy(getSetupProcess(), isInstallMode, loadPasswords);
            }
            else
            {
                parameter.copy(getSetupProcess(), isInstallMode);
            }
        }
    }

    @Override
    protected void registryEdit() throws PssInternalException
    {
        // Edit reuses add: it recreates the directory, copies every parameter again and resyncs.
        registryAdd();
    }

    @Override
    protected void registryRemove() throws PssInternalException
    {
        // Deletes the instance directory path, the same path that registryAdd creates.
        RegistryWrapper.delete(getInstanceRegistryPath(""), getSetupProcess());
    }

    public void registryLoad(LoadPasswords loadPasswords) throws PssInternalException
    {
        // Same parameter walk as registryAdd but with install mode off, so encrypted parameters
        // get the caller's LoadPasswords; no directory is created and nothing is synced.
        copy(false, loadPasswords);
    }

}
