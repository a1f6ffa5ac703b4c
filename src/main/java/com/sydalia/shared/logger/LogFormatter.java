package com.sydalia.shared.logger;

import com.belderex.util.logging.LogRecord;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * 
 * Formatter of logger
 * 
 * 
 */
public class LogFormatter extends PssFormatter
  {

    /**
     * Constructor
     */
    public LogFormatter()
      {
        super();

      }

    /**
     * Format the given log record and return the formatted string.
     *
     * @param logRecord The log record to be formatted.
     * @return The formatted log record.
     */
    public String format(LogRecord logRecord)
      {
    	// The "CRLF" and "TAB" tokens stand in for separators until the end. That way the
    	// stripping below removes only tabs and line breaks that came from the record's own text.
    	StringBuffer buf = new StringBuffer("CRLF");
        buf.append(logRecord.getLevel());
        buf.append('-');
        // The record must be a PssLogRecord; any other LogRecord makes this cast throw
        // ClassCastException.
        buf.append(((PssLogRecord)logRecord).getMessageID());
        buf.append("TAB"); 
        buf.append(formatLocalTime(new Date(logRecord.getMillis()), true));
        buf.append("TAB");
        buf.append(logRecord.getMessage());
        buf.append("TAB");        

        if (logRecord.getThrown() != null || logRecord.getThrownStackTrace() != null)
            logThrown(buf, logRecord);
        
        // Applies to the second occurrence only. The cycle is in milliseconds and is
        // integer-divided into hours, e.g. 7200000 gives 2 and 5400000 gives 1.
        if (logRecord instanceof TimeCycleLogRecord && ((TimeCycleLogRecord)logRecord).getCallTime()==2)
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
        
        // Order matters: real tabs become spaces and line breaks are dropped before the tokens are
        // expanded. A literal "TAB" or "CRLF" inside a message or exception text is expanded too.
        // Any \n or \r in a DELIMETER appended earlier is removed.
        String msg = buf.toString();
        msg = (new EnhancedString(msg)).replaceAll("\t", " ");
        msg = (new EnhancedString(msg)).replaceAll("\n", "");
        msg = (new EnhancedString(msg)).replaceAll("\r", "");
        msg = (new EnhancedString(msg)).replaceAll("TAB", "\t");
        msg = (new EnhancedString(msg)).replaceAll("CRLF", DELIMETER);
        return msg;

      }
    
    /**
     * log the exception.
     * @param buf The buffer to contain the log data.
     * @param e The exception to be logged.
     */
    public void log(StringBuffer buf, Throwable e)
    {

      // Only the target exception is logged; the early return skips the wrapper itself.
      if (e instanceof java.lang.reflect.InvocationTargetException && ((java.lang.reflect.InvocationTargetException) e).getTargetException() != null)
        {
          log(buf, ((java.lang.reflect.InvocationTargetException) e).getTargetException());
          return;
        }
      // Nested exceptions are appended before the outer one. SQLException and RemoteException skip
      // the cause search but still fall through to exceptionLog below.
      if (e instanceof java.sql.SQLException && ((java.sql.SQLException) e).getNextException() != null)
        log(buf, ((java.sql.SQLException) e).getNextException());
      else if (e instanceof RemoteException && ((RemoteException) e).detail != null)
        log(buf, ((RemoteException) e).detail);
            
      else if (!(e instanceof PssInternalException) && !(e instanceof java.net.SocketException))
        {
          causeSearch(e, buf);     
        }
      exceptionLog(e, buf);
    }
    
    /**
     * search for cause in the exception .
     * @param e The exception to check for cause in.
     * @param buf The buffer to contain the log data.
     */
    protected void causeSearch(Throwable e, StringBuffer buf)
      {
        // getCause is reached through reflection
        try
          {
            // Any reflection failure, or an exception thrown by getCause, is swallowed and the
            // cause is not logged.
            if ((e.getClass().getMethod("getCause", null)) != null)
              { 
                Throwable cause = (Throwable) e.getClass().getMethod("getCause", null).invoke(e, (Object[]) null);
                if (cause != null)
                  log(buf, cause);
              }            
          }
        // any failure to read the cause is ignored
        catch (Exception ex)
          {
          }
      }
    
    /**
     * log the exception.
     * @param e The exception to be logged.
     * @param buf The buffer to contain the log data.
     */
    protected void exceptionLog(Throwable e, StringBuffer buf)
    {
      exceptionLogMessage(e,buf);
    }
    
    /**
     * Append the exception message.
     * @param e The exception to be logged.
     * @param buf The buffer to contain the log data.
     */
    protected void exceptionLogMessage(Throwable e, StringBuffer buf)
    {
        buf.append(DELIMETER);
        buf.append("Exception : ");
        // A null message is appended as the text "null".
        buf.append(e.getMessage());            
    }
 

}
