/*
 * Destination that sends no row data and only notifies that something changed. Each data method
 * just sets a flag; at commit a set flag sends the parent's request, which holds no queued
 * actions, and commits the time manager, while an unset flag cancels instead. The flag is reset on
 * open and on cleanup.
 */
package com.sydalia.shared.sync.DataProvider;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.sync.Config.TableConfig;

public class DstMsgNoDbAccessNotifyOnly extends DstMsgNoDbAccess 
{
    public DstMsgNoDbAccessNotifyOnly(TableConfig _tc) throws PssInternalException {
        super(_tc);
    }

    /**
     * True once any data method has run since the last open or cleanup.
     */
    private boolean changed=false;
    
    public Integer countAll(boolean includeDeleted) throws PssInternalException
    {
        // No count is available here, so -1 is returned.
        return new Integer(-1);
    }
    
    public int insert(DataInterface data) throws PssInternalException
    {
        // The row itself is dropped; only the change is recorded, and 1 is reported as if it had
        // been applied.
        changed=true;
        return 1;
    }
    
    public int update(DataInterface data) throws PssInternalException
    {
        changed=true;
        return 1;
    }
    
    public int delete(DataInterface data) throws PssInternalException
    {
        changed=true;
        return 1;
    }
    
    public int deleteAll() throws PssInternalException
    {
        changed=true;
        return 1;
    }
    
    public void commitTransaction() throws PssInternalException
    {
        // With no changes, cancel clears the transaction without sending a message or committing
        // the time manager.
        if(changed)
        {
            super.commitTransaction();
        }
        else
        {
            super.cancelTransaction();
        }
    }

    public void openTransaction() throws PssInternalException
    {
        super.openTransaction();
        // Reset after the parent opens, so a failed open leaves the flag as it was.
        changed=false;
    }
    public void cleanup() throws PssInternalException
    {
        super.cleanup();
        changed=false;
    }
}
