/*
 * Runs one LDAP sync pass as a scheduled task: it marks the thread as main, exits early unless the
 * main scheduled-task check passes, and calls LdapToI3SyncService only when LDAP management is
 * enabled.
 */
package com.sydalia.infra.login.ldap;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;

/**
 * Runs the sync service process in order to create i3 users and roles
 * out of the ldap managed users and roles.
 */

public class LdapToI3SyncManager implements Runnable
{
	private Logger logger;
	
	public LdapToI3SyncManager()
	{
		logger = LdapLogger.getLogger();
	}
	
    public void run()
    {
        try
        {
            MainThread.setMainThread(true);
            
            // Stops here, before any LDAP work, when the scheduled-task check returns false.
            if ( !MainThread.handleMainScheduledTask() )
            {
                return;
            }
            
            logger.fine("starting LDAP sync...");
            
            if(LDAPServices.isUsingLDAPManagment() )
            {
            	LdapToI3SyncService.getInstance().syncNow();
            }
            else
            {
            	logger.fine("LDAP configuration is off, operation aborted.");
            }
        	
            logger.fine("LDAP sync done.");

        } 
        catch (PssInternalException e)
        {
            // Failures are logged as warnings and not rethrown, since run cannot throw checked
            // exceptions.
            logger.log(Level.WARNING, "1002300", "failed to sync LDAP users and roles.", null, e);
        }
    }
}
