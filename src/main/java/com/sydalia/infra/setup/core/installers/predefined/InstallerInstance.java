/*
 * Commits a database instance for an app-tier setup process. Subclasses supply the registry steps,
 * and this base adds, unmonitors or removes the instance's database record. Install runs
 * registryAdd then dbAdd; uninstall only marks the process's instance as not monitored; delete
 * runs registryRemove then dbRemove; edit only calls registryEdit. Each database step works on an
 * EntityInstance built fresh from the process parameters, and rollback deletes the instance only
 * when dbAdd created it. The process must be a SetupProcessAppTier, or the casts in
 * getEntityInstance and doUninstall throw.
 */
package com.sydalia.infra.setup.core.installers.predefined;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.entries.apptier.EntryAppTierRecoveredInstanceIdValidate;
import com.sydalia.infra.setup.core.entities.EntityInstance;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public abstract class InstallerInstance extends InstallerProcessOnce
{

    /**
     * Progress weight used for every time estimate and for both progress reports.
     */
    private static final int TIME_FOR_INSTANCE = 3;
    /**
     * Only dbAdd sets this, so it stays null in uninstall, delete or edit runs, and rollback then
     * does nothing.
     */
    private DbInstance m_instanceForRollback = null;

    protected abstract void registryAdd() throws PssInternalException;

    protected abstract void registryRemove() throws PssInternalException;

    protected abstract void registryEdit() throws PssInternalException;

    protected Integer getAvailabilitySlaThreshold() throws PssInternalException
    {
        // This default of 98 is set on every built instance; a subclass that returns null leaves
        // the threshold unset. The vendor and application code below default to null and are then
        // left unset.
        return 98;
    }

    protected String getInstanceVendor() throws PssInternalException
    {
        return null;
    }

    protected String getApplicationCode() throws PssInternalException
    {
        return null;
    }

    protected String getApptierName() throws PssInternalException
    {
        // Reads the apptier-name parameter; subclasses may override this to take the name from
        // elsewhere.
        return getSetupProcess().getParameters().getParameterValue("apptier-name", true);
    }

    public InstallerInstance(SetupProcess process) throws PssInternalException
    {
        super(process);
    }

    protected DbInstance dbAdd() throws PssInternalException
    {
        EntityInstance instance = getEntityInstance();
        // Rollback removes only an instance this add created: add() reuses a stored one, even an
        // unmonitored one, which rollback must keep. Only dbAdd sets it.
        DbInstance existing = instance.getDbInstance(true, false);
        DbInstance added = instance.add();
        if (existing == null)
        {
            m_instanceForRollback = added;
        }
        return added;
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        registryAdd();
        dbAdd();
        // The progress report comes after both steps, so an exception in either step skips it.
        getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE, "commit of instance install");
    }

    protected void dbRemove() throws PssInternalException
    {
        EntityInstance instance = getEntityInstance();
        // Removes through the entity with false, the same call rollbackWorker makes on the record
        // it kept.
        instance.remove(false);
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        DbInstance dbInstance = process.getDbInstance();
        // Uninstall keeps the instance record and only turns monitoring off and stores the change;
        // deleting the record is left to doDelete.
        dbInstance.setMonitored(false);
        dbInstance.update();
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        registryRemove();
        dbRemove();
        getSetupProcess().progressReportCompleted(TIME_FOR_INSTANCE, "commit of instance uninstall");
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        registryEdit();
    }

    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // Priority follows the process mode: uninstall mode picks the uninstall commit slot, and
        // any other mode picks the install one.
        if (getSetupProcess().getMode() instanceof SetupModeUninstall)
        {
            return InstallerPriority.COMMIT_UNINSTALL_INSTANCE;
        }
        return InstallerPriority.COMMIT_INSTALL_INSTANCE;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return TIME_FOR_INSTANCE;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return TIME_FOR_INSTANCE;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_INSTANCE;
    }

    protected EntityInstance getEntityInstance() throws PssInternalException
    {
        SetupProcessAppTier process = (SetupProcessAppTier) getSetupProcess();
        String environment = process.getParameters().getParameterValue("environment-name", true);
        String apptier = getApptierName();
        EntityInstance instance = new EntityInstance(process.getInstanceName(), process.getInstanceTechnology(),
                process.getInstanceDbServer(), environment, apptier);
        // The allocated id is always set. The recovered id is set only when the parameters hold
        // one, and each optional value below likewise only when its getter returns non-null.
        instance.setAllocatedInstanceId(process.getAllocatedInstanceId(false));

        Integer recoveredId = EntryAppTierRecoveredInstanceIdValidate.getRecoveredInstanceId(getParameters());
        if (recoveredId != null)
        {
            instance.setRecoveredInstanceId(recoveredId);
        }

        if (getAvailabilitySlaThreshold() != null)
        {
            instance.setAvailabilitySlaThreshold(getAvailabilitySlaThreshold());
        }
        if (getInstanceVendor() != null)
        {
            instance.setInstanceVendor(getInstanceVendor());
        }

        if (getApplicationCode() != null)
        {
            instance.setApplicationCode(getApplicationCode());
        }
        return instance;
    }

    @Override
    protected void rollbackWorker() throws PssInternalException
    {
        //rollback only for installation
        if (m_instanceForRollback == null)
        {
            return;
        }

        // Wraps the stored record in an EntityInstance so it is removed the same way dbRemove
        // removes an instance.
        new EntityInstance(m_instanceForRollback).remove(false);
    }
}
