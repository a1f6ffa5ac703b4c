package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.core.entities.EntityInstanceTier;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.RegisteredProductStorage;

/**
 * A base instance (storage mapping, OS) serves the other instances of its server: once it is
 * installed it joins every application those instances are in. Storage mapping joins only the
 * applications of instances whose technology it supports. The setup's own sync brings the links
 * to the proxy.
 */
public class InstallerBaseInstanceApptiers extends InstallerProcessOnce
{
    public InstallerBaseInstanceApptiers(SetupProcess process) throws PssInternalException
    {
        super(process);
    }

    /**
     * After the base instance is committed.
     */
    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        return InstallerPriority.COMMIT_INSTALL_CONNECTION;
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        connectToServerApplications();
    }

    /**
     * Instances added to the server since the install are connected as well.
     */
    @Override
    protected void doEdit() throws PssInternalException
    {
        connectToServerApplications();
    }

    /**
     * Removing the instance removes its links.
     */
    @Override
    protected void doUninstall() throws PssInternalException
    {
    }

    private void connectToServerApplications() throws PssInternalException
    {
        DbInstance baseInstance = getBaseInstance();
        TechnologyCode baseTechnology = baseInstance.getTechnologyCode();
        for (DbInstance dbInstance : baseInstance.getServer().getInstances(false))
        {
            if (dbInstance.equals(baseInstance))
                continue;
            if (RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.equals(baseTechnology)
                    && !RegisteredProductStorage.TECHNOLOGY_STORAGE_MAPPING.isTechnologySupported(dbInstance.getTechnologyCode()))
                continue;
            for (DbEnvironment dbEnvironment : dbInstance.getAppTiers().getApptiers().getEnvironments())
            {
                EntityInstanceTier.connectBaseInstance(dbEnvironment, baseInstance, false);
            }
        }
    }

    private DbInstance getBaseInstance() throws PssInternalException
    {
        if (getSetupProcess() instanceof SetupProcessTier)
            return ((SetupProcessTier) getSetupProcess()).getDbInstance();
        return ((SetupProcessAppTier) getSetupProcess()).getDbInstance();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return 1;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return 0;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return 1;
    }
}
