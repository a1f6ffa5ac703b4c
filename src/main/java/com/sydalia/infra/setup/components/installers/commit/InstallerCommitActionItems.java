/*
 * Commits pending action items to the database as one setup-process step. doInstall asks the
 * process's action-item collection to add its items, then lets a new ServersVersions object handle
 * its own items, and reports a fixed progress weight. Edit runs the same path as install. Delete
 * and uninstall share a guard, so the commit runs at most once per instance even when both are
 * called. The priority slot depends only on whether the process is in uninstall mode.
 */
package com.sydalia.infra.setup.components.installers.commit;

import com.sydalia.infra.setup.core.installers.InstallerPriority;
import com.sydalia.infra.setup.core.installers.InstallerProcessOnce;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Installer that commits additional action item materials to DB.<br>
 * 
 * Its work is to store additional action-items that were not collected yet. <br>
 * On uninstall and delete the work is done only once.
 */
public class InstallerCommitActionItems extends InstallerProcessOnce                            
{
    /**
     * Progress weight reported after the commit. The same value is the time estimate for install,
     * edit and uninstall, so the reported and estimated amounts match.
     */
    private static final int WEIGHT = 1 ;
    
    /**
     * Set only after a delete or uninstall commit finishes. It stays false if doInstall throws, so
     * a later delete or uninstall call tries again.
     */
    private boolean m_done = false ;
    
    public InstallerCommitActionItems(SetupProcess setupProcess) throws PssInternalException
    {
        super(setupProcess) ;
    }
    
    //--------------------------------------------------------------------------------
    //  Install interface
    //--------------------------------------------------------------------------------
    @Override
    protected void doEdit() throws PssInternalException
    {
        doInstall() ;   
    }

    @Override
    protected void doInstall() throws PssInternalException
    {
        commit() ;
        
        getSetupProcess().progressReportCompleted(WEIGHT, "action items commit") ;
    }

    @Override
    protected void doDelete() throws PssInternalException
    {
        doRemoveWorkOnce() ;
    }

    @Override
    protected void doUninstall() throws PssInternalException
    {
        doRemoveWorkOnce() ;
    }

    private void doRemoveWorkOnce() throws PssInternalException
    {
        // Second and later delete or uninstall calls on this instance return here without
        // committing again. Install and edit calls are not guarded and commit every time.
        if(m_done) return ;
        
        doInstall() ;
        m_done = true ;
    }

    //--------------------------------------------------------------------------------
    //  private
    //--------------------------------------------------------------------------------
    
    /**
     * Invoke the commit of all action items.
     *       
     * @throws PssInternalException
     */
    private void commit() throws PssInternalException
    {
        // Action items collected by the setup process are added first. The server-version items
        // are handled after them.
        getSetupProcess().getActionItems().invokeAdd() ;
        
        // handle action items of the servers versions
        new ServersVersions().handleActionItems() ;
    }

    //--------------------------------------------------------------------------------
    //  Installer behavior
    //--------------------------------------------------------------------------------
    
    @Override
    protected InstallerPriority getPriority() throws PssInternalException
    {
        // The mode is read from the setup process. Uninstall mode puts the commit in the uninstall
        // ordering slot, and any other mode uses the install slot.
        if(getSetupProcess().getMode() instanceof SetupModeUninstall) return InstallerPriority.COMMIT_UNINSTALL_ACTION_ITEMS ;
        return InstallerPriority.COMMIT_INSTALL_ACTION_ITEMS ;
    }

    @Override
    protected int getTimeEstimationEdit() throws PssInternalException
    {
        return getTimeEstimationInstall() ;
    }

    @Override
    protected int getTimeEstimationInstall() throws PssInternalException
    {
        return WEIGHT ;
    }

    @Override
    protected int getTimeEstimationUninstall() throws PssInternalException
    {
        return getTimeEstimationInstall() ;
    }
}
