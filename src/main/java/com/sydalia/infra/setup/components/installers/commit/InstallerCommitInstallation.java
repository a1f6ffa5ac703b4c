/*
 * Writes one component installation to the database and finalizes the pending action items that
 * match it. Install and edit add the installation through its type and remember the stored record
 * when the add reports a new one; then they send the action-item event and report progress.
 * rollbackWorker later removes only that remembered record. Uninstall sends the event and marks
 * the installation unmonitored, while delete sends the event and then removes the installation.
 * getPriority picks an ordering slot from the mode, the installation type and the process class.
 */
package com.sydalia.infra.setup.components.installers.commit;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.processes.SetupProcessFramework;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeInterpoint;
import com.sydalia.infra.setup.core.entities.EntityInstallation;
import com.sydalia.infra.setup.core.installers.InstallerComponent;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

/**
 * This class commits the entire installation to the DB.
 * Its roll-back removes the installation it added.
 */
public class InstallerCommitInstallation extends InstallerComponent
{
    /**
     * Progress units reported after install and delete. It is also the estimate returned for
     * install, edit and uninstall.
     */
    private static final int TIME_FOR_COMMIT = 3;

    /**
     * Holds a record only when add returned true, so a rollback never removes an installation that
     * existed before this installer ran. Null means there is nothing to undo.
     */
    private DbInstallation m_installationForRollback = null;

    public InstallerCommitInstallation(SetupProcess setupProcess, ComponentInstallation componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        doInstall(true);
    }

    /**
     * The flag lets a subclass commit the installation without the installation-level action-item
     * event, for example when it sends a narrower event of its own afterwards.
     */
    protected void doInstall(boolean handleActionItems) throws PssInternalException
    {
        ComponentInstallationType componentInstallationType = getComponentInstallation().getComponentInstallationType();

        boolean added = componentInstallationType.add(getSetupProcess(), getComponentInstallation().getServer());
        if (added)
        {
            m_installationForRollback = getComponentInstallation().getDbInstallation(false, true);
        }
        
        if(handleActionItems) sendActionItemsEvent();

        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, ("commit of " + getComponentInstallation().toString()));
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        // Action items are finalized before the installation is marked unmonitored. The
        // installation itself stays in the database, and no progress is reported here.
        sendActionItemsEvent() ;
        
        ComponentInstallationType componentInstallationType = getComponentInstallation().getComponentInstallationType();
        componentInstallationType.setMonitored(getComponentInstallation().getServer(), false);
    }

    private void sendActionItemsEvent() throws PssInternalException
    {
        // When the lookup finds no stored installation, the method returns early and no action
        // items are finalized.
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(true, false) ;
        if(dbInstallation == null)return ;
        
        // load the action items to be handled
        ActionItems actionItems = ActionItems.getPendingItems() ;
        
        // filter by my params - this should bring only the matching items and if none, zero items
        actionItems = actionItems.filterByInstallationServer(dbInstallation.getServer().getProxy(), dbInstallation.getServer().getName()) ;
        // Each filter narrows the previous result. An item is finalized only if it matches the
        // server's proxy and name, the product code and the installation code, all taken from the
        // stored installation.
        actionItems = actionItems.filterByInstallationProduct(dbInstallation.getProduct().getProductCode()) ;
        actionItems = actionItems.filterByInstallationType(dbInstallation.getType().getInstallationCode()) ;

        // commit (finalize) action items processing with relevant event for this action.
        actionItems.invokeDeletePerEvent(getComponentInstallation().getMode()) ;
    }

    @Override
    protected void doEdit() throws PssInternalException
    {
        doInstall();
    }

    //--------------------------------------------------------------------------------
    //  Installer behavior
    //--------------------------------------------------------------------------------
    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        ComponentInstallationType componentInstallationType = getComponentInstallation().getComponentInstallationType();

        // The mode is read from the component installation, not the process. In uninstall mode the
        // BA type is checked first. Only inside a SetupProcessIndepthFocal is there a split into
        // framework and other focal installations, based on the type's product and installation
        // codes. For example, a non-BA framework type in such a process gets
        // COMMIT_UNINSTALL_FRAMEWORK_FOCAL, and any other process class falls to the collector
        // slot.
        if (getComponentInstallation().getMode() instanceof SetupModeUninstall)
        {
            if (componentInstallationType.equals(RegisteredProductInfrastructure.TYPE_BA)) return (InstallerPriority.COMMIT_UNINSTALL_BA);
            if (getSetupProcess() instanceof SetupProcessIndepthFocal)
            {
                boolean isFramework = SetupProcessFramework.isFrameworkInstallation(componentInstallationType.getProductCode(), componentInstallationType.getInstallationCode());
                if (isFramework) return (InstallerPriority.COMMIT_UNINSTALL_FRAMEWORK_FOCAL);
                return (InstallerPriority.COMMIT_UNINSTALL_FOCAL);
            }

            return (InstallerPriority.COMMIT_UNINSTALL_COLLECTOR);
        }

        // Install ordering checks BA before the FOCAL installation code, and both before the
        // Interpoint class. A type that matches more than one test takes the earliest slot, and
        // anything else is treated as a collector.
        if (componentInstallationType.equals(RegisteredProductInfrastructure.TYPE_BA)) return (InstallerPriority.COMMIT_INSTALL_BA);
        if (componentInstallationType.getInstallationCode().equals(InstallationCode.FOCAL)) return (InstallerPriority.COMMIT_INSTALL_FOCAL);
        if (componentInstallationType instanceof ComponentInstallationTypeInterpoint) return (InstallerPriority.COMMIT_INSTALL_ADD_ON);
        return (InstallerPriority.COMMIT_INSTALL_COLLECTOR);
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return getTimeEstimationInstall();
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return TIME_FOR_COMMIT;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_COMMIT;
    }

    @Override
    protected void rollbackWorker() throws PssInternalException
    {
        // Nothing was added by this installer's install or edit, so the rollback leaves the
        // database as it is.
        if (m_installationForRollback == null) return;
        new EntityInstallation(m_installationForRollback).remove(true);
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        ComponentInstallationType componentInstallationType = getComponentInstallation().getComponentInstallationType();
        
        // invoke deletion-event on action items before removing the installation
        sendActionItemsEvent() ;

        // The event has already been sent above, while the installation is still present, and only
        // then is it removed.
        componentInstallationType.remove(getSetupProcess(), getComponentInstallation().getServer());

        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, ("commit of " + getComponentInstallation().toString()));
    }
}
