package com.sydalia.shared.util.logger;

import com.belderex.util.logging.LogRecord;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Date;

/**
 * The LogFormatter is responsible for the formation of a LogRecord into a single log line,
 * including the messages of the nested throwables.
 *	@see PssFormatter
 */

public class LogFormatter extends PssFormatter
{

    /**
     * The default constructor
     */
    public LogFormatter()
    {
        super();
    }

    /**
     * Format the given LogRecord into a log line.
     * 
     * @param logRecord
     *            the log record to be formatted.
     * @return a formatted log record
     */
    public String format(LogRecord logRecord)
    {
        // "CRLF" and "TAB" are placeholders, replaced at the end
        StringBuffer buf = new StringBuffer("CRLF");

        // add the log level
        buf.append(logRecord.getLevel());
        buf.append('-');
        // Assumes every record is a PssLogRecord; any other LogRecord throws ClassCastException
        // here and at getMore().
        buf.append(((PssLogRecord)logRecord).getMessageID()); //add the message ID
        buf.append("TAB");

        // add the time
        buf.append(formatLocalTime(new Date(logRecord.getMillis()), true));
        buf.append("TAB");

        // add the message
        buf.append(logRecord.getMessage());
        buf.append("TAB");

        if (logRecord.getThrown() != null || logRecord.getThrownStackTrace() != null)
        {
            logThrown(buf, logRecord);
        }
        
        // A count of 2 is set by the duplicate filters. The hours use integer division: a cycle of
        // 7200000 ms prints 2, and anything under 3600000 ms prints 0.
        if ((logRecord instanceof TimeCycleLogRecord) && (((TimeCycleLogRecord)logRecord).getCallTime() == 2)) // for double message
        {
            buf.append("This message has appeared for the second time in ");
            buf.append(((TimeCycleLogRecord)logRecord).getMsgCycle()/3600000);
            buf.append(" hours. Further occurrences will be ignored.");
        }        

        if (((PssLogRecord)logRecord).getMore() != null)
        {
            buf.append("More      : ");
            buf.append(((PssLogRecord)logRecord).getMore());
        }

        // change tabs to spaces, drop line breaks, then expand the placeholders
        String message = buf.toString();
        // Order matters. Real tabs and line breaks from the message are flattened first, and only
        // then are the placeholders expanded. Any literal "TAB" or "CRLF" text in the message is
        // expanded too.
        message = new EnhancedString(message).replaceAll("\t", " ");
        message = new EnhancedString(message).replaceAll("\n", "");
        message = new EnhancedString(message).replaceAll("\r", "");
        message = new EnhancedString(message).replaceAll("TAB","\t");
        message = new EnhancedString(message).replaceAll("CRLF",DELIMETER);
        return message;
    }

    /**
     * log the Throwable
     * 
     * @param buf
     *            the internal string buffer
     * @param throwable
     *            the log record to be formatted.
     */
    public void log(StringBuffer buf, Throwable throwable)
    {
        // The wrapper's own message is not logged, only its target's.
        if (throwable instanceof InvocationTargetException
                && ((InvocationTargetException)throwable).getTargetException() != null)
        {
            log(buf, ((InvocationTargetException)throwable).getTargetException());
            return;
        }
        // Nested exceptions are logged before the current one, so the deepest cause appears first
        // and the outermost last.
        if (throwable instanceof SQLException && ((SQLException)throwable).getNextException() != null)
        {
            log(buf, ((SQLException)throwable).getNextException());
        }
        else if (throwable instanceof RemoteException && ((RemoteException)throwable).detail != null)
        {
            log(buf, ((RemoteException)throwable).detail);
        }
        else if (!(throwable instanceof PssInternalException) && !(throwable instanceof SocketException))
        {
            // PssInternalException and SocketException are not searched for a cause
            causeSearch(throwable, buf);
        }
        // Appended after any nested exception, giving innermost-to-outermost order.
        exceptionLog(throwable, buf);
    }

    /**
     * search for the throwable cause
     * @param throwable the throwable object
     * @param buf  the log record to be formatted.
     */
    protected void causeSearch(java.lang.Throwable throwable, StringBuffer buf)
    {

        // Any reflection failure is swallowed, and then only this exception's own message is
        // logged.
        try
        {
            if (throwable.getClass().getMethod("getCause", null) != null)
            {
                Throwable cause = (Throwable)throwable.getClass().getMethod("getCause", null).invoke(throwable);
                if (cause != null)
                {
                    log(buf, cause);
                }
            }
        }
        catch (Exception e)
        {
            // continue
        }
    }

    /**
     * handle exception logging
     * @param throwable the throwable object
     * @param buf  the log record to be formatted.
     */
    protected void exceptionLog(Throwable throwable, StringBuffer buf)
    {
        exceptionLogMessage(throwable, buf);
    }

    /**
     * handle exception message logging
     * @param throwable the throwable object
     * @param buf  the log record to be formatted.
     */
    protected void exceptionLogMessage(Throwable throwable, StringBuffer buf)
    {
        // Each exception message starts on its own line segment.
        buf.append(DELIMETER);
        buf.append("Exception : ");
        buf.append(throwable.getMessage());
    }
}
