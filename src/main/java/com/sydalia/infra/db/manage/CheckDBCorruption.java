/*
 * Runs the database check queries. On any exception it logs a severe error, runs the restart
 * script and terminates the JVM.
 */
package com.sydalia.infra.db.manage;

import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.user.notify.actions.ActionRestart;

public class CheckDBCorruption extends DbManageTask
{
    @Override
    protected void doWork() throws PssInternalException
    {
        try
        {
            I3FocalPointMain.runCheckDbQueries();
        }
        catch(Exception ex)
        {
            m_logger.severe("1002021", "error while checking the db", null, ex);

            ActionRestart.runRestartScript();

            // Exits with status 0 despite the failure, so nothing after this runs in the process.
            System.exit(0);
        }
    }

    @Override
    protected String getErrorLogResource()
    {
        return null;
    }
}
