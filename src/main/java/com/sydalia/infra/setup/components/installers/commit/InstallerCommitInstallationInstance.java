/*
 * Commits one instance of a per-instance installation on top of the installation-level commit.
 * Install commits the parent installation only when a rerun is allowed or no stored installation
 * is found. It then adds the instance through the collector type and finalizes the action items
 * that match both the installation and the instance. Uninstall and delete work on the instance
 * first, and use the parent's installation-level steps only when this instance is the last one.
 * The inherited edit path runs this class's doInstall, and the estimates add the instance commit
 * time to the parent's.
 */
package com.sydalia.infra.setup.components.installers.commit;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.renamemove.core.server.ServerOperationMode;
import com.sydalia.infra.setup.core.components.ComponentInstallationPerInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.exception.PssInternalException;

public class InstallerCommitInstallationInstance extends InstallerCommitInstallation
{
    
    /**
     * This is separate from the parent's constant of the same name. The install and uninstall
     * estimates add both, giving 3 + 3 = 6. The inherited edit estimate also returns 6, because it
     * calls the overridden install estimate.
     */
    private static final int TIME_FOR_COMMIT = 3 ;

    /**
     * The same object passed to the parent, kept with its per-instance type so the instance
     * lookups and the collector type need no cast.
     */
    private ComponentInstallationPerInstance m_installation ;
    
    public InstallerCommitInstallationInstance(SetupProcess setupProcess, ComponentInstallationPerInstance componentInstallation) throws PssInternalException
    {
        super(setupProcess, componentInstallation);
        
        m_installation = componentInstallation ;
    }

    @Override
    protected InstallerPriority getPriority()
    {
        // Instance commits use their own slots whatever the installation type: first in uninstall
        // ordering, and the connection slot in install ordering.
        if (m_installation.getMode() instanceof SetupModeUninstall) return (InstallerPriority.COMMIT_UNINSTALL_FIRST);
        return (InstallerPriority.COMMIT_INSTALL_CONNECTION);
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        
        boolean commitRequired = isInstallationCommitRequired() ;
        if(commitRequired)
        {
            // Passing false skips the parent's installation-level action-item event. The narrower
            // instance event is sent further down instead.
            super.doInstall(false);
        }
        
        ComponentInstallationTypeCollector componentInstallationType = m_installation.getComponentInstallationType();

        boolean includeUnmonitored = false;
        // When the server operation mode allows a rerun, the instance lookup also passes true as
        // its first argument, named includeUnmonitored here.
        if (ServerOperationMode.produce(getParameters()).isAllowRerun()) includeUnmonitored = true;
        DbInstance dbInstance = m_installation.getDbInstance(includeUnmonitored, true);
        
        componentInstallationType.add(getSetupProcess(), getComponentInstallation().getServer(), dbInstance);

        sendActionItemsEvent(dbInstance) ;

        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, "commit of " + getComponentInstallation().toString() + " for instance " + dbInstance.getNiceDescription());
    }

    private boolean isInstallationCommitRequired() throws PssInternalException
    {
        // A rerun always recommits the installation. Otherwise the installation is committed only
        // when the lookup finds none stored, so an installation shared by several instances is
        // added once.
        if (ServerOperationMode.produce(getParameters()).isAllowRerun()) return (true);
        
        DbInstallation installation = getComponentInstallation().getDbInstallation(false, false) ;
        if(installation == null)return (true) ;
        
        return (false) ;
    }

    private void sendActionItemsEvent(DbInstance dbInstance) throws PssInternalException
    {
        // Precondition: the installation is stored, because its server, product and type are read
        // directly with no null check.
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(true, true) ;
        
        // load the action items to be handled
        ActionItems actionItems = ActionItems.getPendingItems() ;
        
        // filter by my params - this should bring only the matching items and if none, zero items
        actionItems = actionItems.filterByInstallationServer(dbInstallation.getServer().getProxy(), dbInstallation.getServer().getName()) ;
        actionItems = actionItems.filterByInstallationProduct(dbInstallation.getProduct().getProductCode()) ;
        actionItems = actionItems.filterByInstallationType(dbInstallation.getType().getInstallationCode()) ;
        // On top of the parent's three filters, an item must also match the instance name, the
        // instance server's proxy and name, and the technology code.
        actionItems = actionItems.filterByInstanceName(dbInstance.getName()) ;
        actionItems = actionItems.filterByInstanceServer(dbInstance.getServer().getProxy(), dbInstance.getServer().getName()) ;
        actionItems = actionItems.filterByTechnology(dbInstance.getTechnology().getTechnologyCode()) ;

        // commit (finalize) action items processing with relevant event for this action.
        actionItems.invokeDeletePerEvent( m_installation.getMode()) ;
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        // Uninstall the installation should be done only if this was the last usage of this installation
       
        DbInstance dbInstance = m_installation.getDbInstance(false, true);

        sendActionItemsEvent(dbInstance) ;

        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(false, true);
        // The count is taken after this instance's event is sent. A count of exactly one is
        // treated as this being the last instance, and the parent then finalizes the
        // installation-level items and marks the installation unmonitored.
        if (dbInstallation.getInstallationInstances(false).size() == 1)
        {
            super.doUninstall();
        }
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        ComponentInstallationTypeCollector componentInstallationType = m_installation.getComponentInstallationType();

        DbInstance dbInstance = m_installation.getDbInstance(true, true);

        sendActionItemsEvent(dbInstance) ;
        
        // The instance is removed before counting, so the check below sees only the instances that
        // remain.
        componentInstallationType.remove(getSetupProcess(), getComponentInstallation().getServer(), dbInstance);

        getSetupProcess().progressReportCompleted(TIME_FOR_COMMIT, "commit of " + getComponentInstallation().toString() + " for instance " + dbInstance.getNiceDescription());

        // if this was the last instance - delete the whole installation as well
        DbInstallation dbInstallation = getComponentInstallation().getDbInstallation(true, true);
        // With zero instances left, the parent's uninstall and delete also run. Together they send
        // the installation-level event, unmonitor and then remove the installation, and report
        // progress a second time.
        if (dbInstallation.getInstallationInstances(true).size() == 0)
        {
            super.doUninstall();
            super.doDelete();
        }
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
         return TIME_FOR_COMMIT + super.getTimeEstimationInstall() ;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return TIME_FOR_COMMIT + super.getTimeEstimationUninstall() ;
    }
}
