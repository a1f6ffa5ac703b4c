/*
 * Message-based destination access that also keeps the sync time in a SyncTimeMgr. Each lifecycle
 * step calls the parent first and then the time manager, so the time update is committed only
 * after the batch has been sent through the parent's commit path.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.sql.Timestamp;

/**
 * Message based destination access that keeps the last update time
 * in a SyncTimeMgr instead of asking the destination for it.
 */
public class DstMsgNoDbAccess extends DstMsgDbAccess
{
    private SyncTimeMgr m_timeManager;
    public DstMsgNoDbAccess(TableConfig tableConfig) throws PssInternalException
    {
        super(tableConfig);
        try
        {
            // Failures while building the time manager are rewrapped as InfraException.
            m_timeManager = new SyncTimeMgr(tableConfig);
        }
        catch (PssInternalException e)
        {
            throw new InfraException(e,"sync error");
        }
    }
    
    public boolean isValid()
    {
        // Both the destination installation and the time manager must be valid.
        if (super.isValid() && m_timeManager.isValid())
            return true;
        return false;
    }
    

    
    public boolean setDependencies(TaskParameters taskParameters)
    {
        // The time manager is called on its own line so its dependencies are always registered.
        // The parent is called next, and the result is true when either reports true.
        boolean result = m_timeManager.setDependencies(taskParameters);
        result = (super.setDependencies(taskParameters)) || (result);
        return result;
    }
    
    public void openTransaction() throws PssInternalException
    {
        super.openTransaction();
        // The parent opens first, so a second open fails before the time manager starts a
        // transaction.
        m_timeManager.openTransaction();
    }
    
    protected void doInternalCommit() throws PssInternalException
    {
        super.doInternalCommit();
        // Runs from the parent's commitTransaction after the message was sent, so a failed send
        // never commits the new time.
        m_timeManager.commitTransaction();
    }
    
    public void cancelTransaction() throws PssInternalException
    {
        // Cancelling sends nothing and only clears both the time manager and the pending request.
        cleanup();
    }
    
    public void cleanup() throws PssInternalException
    {
        m_timeManager.cleanup();
        super.cleanup();
    }
    
    public Timestamp getDstMaxUpdateTime() throws PssInternalException
    {
        // Read from the time manager instead of being asked of the destination, as the parent
        // does.
        return m_timeManager.getLastUpdateTime();
    }
    
    public void setDstMaxUpdateTime(Timestamp ts) throws PssInternalException
    {
        m_timeManager.setLastUpdateTime(ts);
    }


}
