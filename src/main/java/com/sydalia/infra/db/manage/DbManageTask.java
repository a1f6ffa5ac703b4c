/*
 * Base for database maintenance jobs that run as Runnables. run() sets the shared MainThread flag
 * around calls to the subclass's doWork() and restores the flag's earlier value afterwards. A
 * PssInternalException from doWork() is logged as a warning under the resource id the subclass
 * returns from getErrorLogResource().
 */
package com.sydalia.infra.db.manage;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public abstract class DbManageTask implements Runnable
{
    protected Logger m_logger = LogService.loadLoggerUniqueComponent("com.sydalia.i3fp", "IN", "FP", null);

    protected abstract void doWork() throws PssInternalException;

    protected abstract String getErrorLogResource();

    public void run()
    {
        try
        {
            // Saved so the finally block can put the flag back, whatever doWork() does.
            boolean startStatus = MainThread.isMainThread();

            try
            {
                if (MainThread.isMainJvm() || MainThread.isMainThread())
                {
                    MainThread.setMainThread(true);

                    doWork();
                }

                MainThread.setMainThread(false);

                doWork();
            }
            finally
            {
                MainThread.setMainThread(startStatus);
            }
        }
        catch (PssInternalException ex)
        {
            m_logger.log(Level.WARNING, getErrorLogResource(), "database task failed", null, ex);
        }
    }
}
