/*
 * Renders a record as a labelled multi-line block, in this order: an ID built from the level and
 * message id, the local time, the i3 common time with a fixed GMT label, the thread, the source
 * class and method, the logger, the message, a repeat notice for TimeCycleLogRecords, the More
 * text, any thrown exception and the parameters, closed by a line of equals signs. Exceptions are
 * written by walking the cause chain through getNextCause, printing only the message of each link
 * and the full stack trace of the last. Records must be PssLogRecord instances because of the
 * casts.
 */
package com.sydalia.shared.logger;

import com.belderex.util.logging.LogRecord;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.StringStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Date;

import org.jdom.Element;

public class TraceFormatter extends PssFormatter {

	public TraceFormatter() {
	}

	public String format(LogRecord logRecord) {
     StringBuffer buf = new StringBuffer(DELIMETER);

     buf.append(DELIMETER);
     buf.append("ID        : ");
     buf.append(logRecord.getLevel());
     buf.append('-');
     buf.append(((PssLogRecord)logRecord).getMessageID());
     buf.append(DELIMETER);
     buf.append("Time      : ");
     buf.append(formatLocalTime(new Date(logRecord.getMillis())));
     buf.append(DELIMETER);
     buf.append("i3 Time   : ");
     // The shared i3ct formatter is locked while it is used, so concurrent format calls never use
     // it at the same time.
     synchronized (i3ct) { buf.append(i3ct.format(new Date(((PssLogRecord)logRecord).getI3commonTime()))); }
     buf.append(" ");
     buf.append("GMT");
     buf.append(DELIMETER);
     buf.append("Thread    : ");
     buf.append(((PssLogRecord)logRecord).getThreadName());
     buf.append(" (ID: ");
     buf.append(logRecord.getThreadID());
     buf.append(')');
     buf.append(DELIMETER);
     buf.append("Class     : ");
     buf.append(logRecord.getSourceClassName());
     buf.append(DELIMETER);
     buf.append("Method    : ");
     buf.append(logRecord.getSourceMethodName());
     buf.append(DELIMETER);
     buf.append("Logger    : ");
     buf.append(logRecord.getLoggerName());
     buf.append(DELIMETER);
     buf.append("Msg       : ");
     buf.append(logRecord.getMessage());
     if (logRecord instanceof TimeCycleLogRecord) {
        // A call time of 2 means ResourceIDFilter has just let through the last allowed
        // occurrence; the cycle is shown in whole hours by integer division, e.g. 7200000 ms
        // prints 2 and 5400000 ms prints 1.
        if (((TimeCycleLogRecord) logRecord).getCallTime() == 2) {
           buf.append(DELIMETER);
           buf.append("This message has appeared for the second time in ");
           buf.append(((TimeCycleLogRecord)logRecord).getMsgCycle()/3600000);
           buf.append(" hours. Further occurrences will be ignored.");
        }
     }

     if (((PssLogRecord)logRecord).getMore() != null) {
        buf.append(DELIMETER);
        buf.append("More      : ");
        buf.append(((PssLogRecord)logRecord).getMore());
     }
     if (logRecord.getThrown() != null || logRecord.getThrownStackTrace() != null)
         logThrown(buf, logRecord);

      logParameters(logRecord, buf);
     buf.append(DELIMETER);
     buf.append("========================================");
     return buf.toString();
  }

    /**
     * Writes a Params label and then each parameter on its own line; nothing is written when the
     * array is null, and a null entry prints as null.
     */
    protected void logParameters(LogRecord logRecord, StringBuffer buf) {
        int index;

        // Log parameters
        if (logRecord.getParameters() != null) {
            buf.append(DELIMETER);
            buf.append("Params    : ");

            for (index = 0; index < logRecord.getParameters().length; index++) {
                buf.append(DELIMETER);

                if (logRecord.getParameters()[index] instanceof Element)
                    buf.append(new XmlPrinter((Element)logRecord.getParameters()[index]).toString());
                else if (logRecord.getParameters()[index] instanceof Throwable)
                    log(buf, (Throwable)logRecord.getParameters()[index]);
                else if (logRecord.getParameters()[index] instanceof InputStream)
                    try {
                        // Reads the stream to its end into the buffer, so the stream is consumed;
                        // on an IOException a notice naming the stream is appended.
                        new StringStream((InputStream)logRecord.getParameters()[index]).loadAllToStringBuffer(buf);
                    }
                    catch (IOException ex) {
                        buf.append(logRecord.getParameters()[index] + " can not be printed due errors.");
                    }
                else
                    buf.append(logRecord.getParameters()[index]);
            }
        }
    }

     /**
     * Log Throwable message and stack trace to specified buffer.
     * For every throwable that has a further cause only its message is printed,
     * then the cause is logged the same way.
     * The last throwable of the chain is printed with its stack trace.
     *
     * @param buf log buffer
     * @param throwable for logging
     */
    public void log(StringBuffer buf, Throwable throwable) {
       // Retrive next cause
       Throwable cause = getNextCause(throwable);

       // For a chain A caused by B caused by C, this writes Exception lines for A and B and then a
       // Frame with C's full stack trace; the recursion goes one level deeper per link.
       if (cause != null) {
           // Log throwable message
           exceptionLogMessage(throwable, buf);
           // Log again with Cause...
           log(buf, cause);
       }
       else
           exceptionLog(throwable, buf);
    }


 /**
  * Get Next cause from any throwable
  *
  * @param throwable by which we operates
  * @return
  */
 private Throwable getNextCause(Throwable throwable) {
     // A null target falls through to the reflective getCause lookup below.
     if (throwable instanceof InvocationTargetException) {
         if (((InvocationTargetException) throwable).getTargetException() != null)
           return ((InvocationTargetException) throwable).getTargetException();
     }
     // SQLExceptions follow their next-exception link, not getCause.
     if (throwable instanceof SQLException)
         return  ((SQLException) throwable).getNextException();

     if (throwable instanceof RemoteException)
         return ((RemoteException) throwable).detail;

     // ....else
     try {
         // We try to use general Exception getCause method via reflection
         if (throwable.getClass().getMethod("getCause",(Class[])null) == null)
             return null;
         else {
             // Calls the public getCause that every Throwable has; any failure in the lookup or
             // the call ends the chain with null.
             return (Throwable)throwable.getClass().getMethod("getCause",(Class[])null).invoke(throwable,(Object[])null);
         }
     }
     catch(Exception ex) {
         return null;
     }

 }

  /**
   * Hook for subclasses to change how the final exception of a chain is written; here it is the
   * full stack trace.
   */
  protected void  exceptionLog(Throwable throwable, StringBuffer buf) {
    exceptionLogThrow(throwable, buf);
  }

    protected void exceptionLogMessage(Throwable throwable, StringBuffer buf) {
        buf.append(DELIMETER);
        buf.append("Exception : ");
        buf.append(throwable.getMessage());
    }

   protected void exceptionLogThrow(Throwable throwable, StringBuffer buf) {
        buf.append(DELIMETER);
        buf.append("Frame     : ");
        StringWriter stringWriter = new StringWriter();

        // PssInternalException writes through its own printMessageStackTrace; all other throwables
        // use the standard stack trace.
        if (throwable instanceof PssInternalException) {
          PssInternalException th =  (PssInternalException) throwable;
        th.printMessageStackTrace(new PrintWriter(stringWriter));
        }
        else
        throwable.printStackTrace(new PrintWriter(stringWriter));

        buf.append(stringWriter.toString());
    }
}
