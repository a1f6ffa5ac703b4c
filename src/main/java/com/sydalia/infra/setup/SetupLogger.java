/*
 * Lazily creates three loggers and keeps them in static fields: a general setup logger, a setup
 * trace logger and a history logger. Plain traces go to the trace logger at config level with
 * message code "1002200" and are echoed to the general logger at fine level. History entries go
 * only to the history logger. Exceptions are wrapped in an InfraException carrying the same code
 * and are logged through ExceptionHandler against the trace logger.
 */
package com.sydalia.infra.setup;

import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class SetupLogger
{
    /**
     * Cached on the first getLogger call and reused afterwards.
     */
    private static Logger m_logger= null;
    private static Logger m_setupTrace= null;
    private static Logger m_setupHistory= null;

    public static Logger getLogger()
    {
        if (m_logger == null)
        {
            // load the logger
            String loggerName= "com.sydalia.infra.setup";
            m_logger= LogService.loadLogger(loggerName, null, "IN", "FP",null, null, false, null);
        }
        return m_logger;
    }

    private static Logger getSetupTrace()
    {
        if(m_setupTrace == null)
        {
            // load the setup trace logger
            String loggerName = "com.sydalia.infra.setup.trace";
            // Unlike the other two loggers, this one is loaded with "infra.setup" as the last
            // argument.
            m_setupTrace = LogService.loadLogger(loggerName, null, "IN", "FP", null, null, false, "infra.setup");
        }
        return m_setupTrace;
    }
    
    public static void history(String message, Throwable e)
    {
        if(m_setupHistory == null)
        {
            // load the history trace logger
            String loggerName = "com.sydalia.infra.setup.history";
            m_setupHistory = LogService.loadLogger(loggerName, null, "IN", "FP", null, null, false, null);
        }
    	
        // The message is passed as the only log parameter, and e may be null when there is no
        // exception to attach.
        m_setupHistory.log(Level.CONFIG, "1002200", new Object[]{message} , e);
    }
    	
    public static void trace(String message)
    {
        // The text is passed both as the message and as the single parameter for code "1002200".
        getSetupTrace().config("1002200", message, new Object[]{message});
    	getLogger().fine(message);
    }

    public static void traceMajor(String message)
    {
        // Prefixing a blank line and a separator line makes major steps stand out in both logs.
        message = "\n==================================================\n" + message;
        
        getSetupTrace().config("1002200", message, new Object[]{message});
    	getLogger().fine(message);
    }

    public static void trace(Throwable e, String message)
    {
        // The returned XML error is discarded, so this method is used only for its logging side
        // effect.
        InfraException setupException = new InfraException(e, message);
        setupException.setLogData("1002200", new Object[]{message});
        ExceptionHandler.logAndReturnXmlError(setupException, getSetupTrace());        
    }
}
