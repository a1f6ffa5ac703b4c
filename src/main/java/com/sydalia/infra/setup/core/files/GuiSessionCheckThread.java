/*
 * A background thread that checks every 5 seconds whether a setup process's parallel GUI session
 * still exists and has not expired. When the process no longer reports a session id, checking
 * stops. When the session has expired, it signals a session error and stops. It does nothing
 * outside the main JVM, and any Throwable ends the thread with a warning.
 */
package com.sydalia.infra.setup.core.files;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.parallel.ParallelRequest;
import com.sydalia.infra.setup.core.parallel.ParallelSession;
import com.sydalia.infra.setup.core.parallel.ParallelSessions;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.requests.parallel.RequestParallelEnd;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.EnhancedTime;

public class GuiSessionCheckThread extends Thread
{

    private SetupProcess m_process;
    /**
     * Volatile so that a stopCheck call from another thread is seen by the loop in run.
     */
    private volatile boolean m_stop;

    public GuiSessionCheckThread( SetupProcess process)
            throws PssInternalException
    {
        super( );
        m_process = process;
        m_stop = false;
    }

    @Override
    public void run()
    {
        try
        {
        // Outside the main JVM the thread ends at once without checking.
        if(!MainThread.isMainJvm())
            return;
        while ( m_stop == false )
        {
            check();
            // A stop requested during the sleep takes effect only after up to 5000 ms.
            EnhancedTime.sleep( 5000L );
        }
        }
        catch(Throwable t)
        {
            SetupLogger.getLogger().warning( "1002058", "check failed", null, t);
        }
    }

    private void check()
            throws PssInternalException
    {
        // A null id means the process has no parallel session, so checking ends without signalling
        // an error.
        String sessionId = ParallelRequest.getSessionId( m_process.getGuiApi(), m_process.getParameters() );
        if ( sessionId == null )
        {
            m_stop = true;
            return;
        }
        ParallelSession session = ParallelSessions.getInstance().getSession( sessionId );
        // The session from getSession is used without a null check.
        if ( session.isExpired() == true )
        {
            RequestParallelEnd.signalSessionError( sessionId );
            m_stop = true;
        }
    }

    public void stopCheck()
    {
        m_stop = true;
    }
}
