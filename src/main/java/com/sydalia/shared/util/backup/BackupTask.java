/*
 * Runnable that performs a full backup. It marks the running thread as main, reorganizes the
 * database with ReorgDB, then archives both registry folders and both databases through
 * BackupService.
 */
package com.sydalia.shared.util.backup;

import com.sydalia.infra.db.manage.ReorgDB;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.shared.exception.PssInternalException;

/**
 * PSS Backup Task
 *  
 */

public class BackupTask implements Runnable  
{
    public void run() 
    {
        try
        {
            MainThread.setMainThread(true) ;
            backup() ;
        } catch (Throwable e) 
        {
            // Any Throwable is logged as a warning and not propagated; the main-thread flag stays
            // set.
            SetupLogger.getLogger().warning( "1000908", "backup failed", null, e);  
        }
    }    
    
    public static void backup() throws PssInternalException
    {
        new ReorgDB().run() ;
        BackupService backup = new BackupService() ;
        backup.backupRegistry() ;
        backup.backupDb() ;
    }
}
