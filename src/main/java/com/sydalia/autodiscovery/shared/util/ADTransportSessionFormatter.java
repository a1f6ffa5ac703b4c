/*
 * Turns a log record into a multi-line text block: a time and method header, the message, a repeat
 * notice, optional extra text, exceptions, and parameters, ending in a ruler line. Nested
 * exceptions are walked recursively through getNextCause, printing only the message for each
 * intermediate link and a full stack trace for the last one.
 */
package com.sydalia.autodiscovery.shared.util;

import com.belderex.util.logging.LogRecord;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.PssFormatter;
import com.sydalia.shared.logger.PssLogRecord;
import com.sydalia.shared.logger.TimeCycleLogRecord;
import com.sydalia.shared.util.streams.StringStream;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Date;

import org.jdom.Element;

public class ADTransportSessionFormatter extends PssFormatter
{

	public String format(LogRecord logRecord)
	{
		// The buffer is built from DELIMETER and then gets it appended again, so each entry opens
		// with two delimiters.
		StringBuffer buf = new StringBuffer(DELIMETER);
		buf.append(DELIMETER);
		buf.append("Time      : ");
		buf.append(formatLocalTime(new Date(logRecord.getMillis())));
		buf.append(DELIMETER);
		buf.append("Method    : ");	
		buf.append(logRecord.getSourceMethodName());
		buf.append(DELIMETER);
		buf.append(logRecord.getMessage());
		
        // The notice appears only on the second occurrence; the cycle is in milliseconds, so
        // 7200000 gives "2 hours" and 5400000 truncates to "1".
        if (logRecord instanceof TimeCycleLogRecord && 
            ((TimeCycleLogRecord)logRecord).getCallTime() == 2) 
        {
            buf.append(DELIMETER).
                   append("This message has appeared for the second time in ").
                   append(((TimeCycleLogRecord)logRecord).getMsgCycle() / 3600000).
                   append(" hours. Further occurrences will be ignored.");
        }
		
		// The cast is unconditional, so every record passed here must be a PssLogRecord.
		if (((PssLogRecord)logRecord).getMore() != null)
		{
			//	Print "more" if it is not null
			buf.append(DELIMETER);
			buf.append("More      : ");
			buf.append(((PssLogRecord)logRecord).getMore());
		}		
		
		//print the throwable separately 
		if (logRecord.getThrown() != null || 
			logRecord.getThrownStackTrace() != null)
		{
			logThrown(buf, logRecord);
		}
		
		if (logRecord.getParameters() != null)
		{
			// Print the parameters
			buf.append(DELIMETER);
			buf.append("Params    : ");
			// Each parameter is rendered by its type: XML elements pretty-printed, throwables
			// through the cause chain, input streams read whole into the buffer, and anything else
			// through its string form.
			for(int index = 0; index < logRecord.getParameters().length ; index++)
		 	{
				buf.append(DELIMETER);
				if (logRecord.getParameters()[index] instanceof Element) 
				{
					buf.append((new XmlPrinter((Element)logRecord.getParameters()[index])).toString());
				}
				else if (logRecord.getParameters()[index] instanceof Throwable)
				{
					log(buf, (Throwable)logRecord.getParameters()[index]);
				}
				else if (logRecord.getParameters()[index] instanceof InputStream) 
				{
                    try {
                        (new StringStream((InputStream)logRecord.
                                          getParameters()[index])).
                          loadAllToStringBuffer(buf);
                    }
                    catch (Exception ex) {
                        // A stream that cannot be read adds a note instead of aborting the whole
                        // record.
                        buf.append(logRecord.getParameters()[index] + 
                                   " can not be printed due errors.");
                    }        			
				}
				else
				{
					buf.append(logRecord.getParameters()[index]);
				}
	 		} 
		}
		
		buf.append(DELIMETER).append("========================================");
		return buf.toString();
	}
	
	/*
	 * Handle the nested exceptions 
	 */
	public void log(StringBuffer buf, Throwable throwable)
	{
		// Recursion stops when getNextCause returns null, and only that last throwable gets a full
		// stack trace.
		Throwable nextCause = getNextCause(throwable);

		if (nextCause != null)
		{
			exceptionLogMessage(throwable, buf);
			log(buf, nextCause);
		}
		else 
		{
			exceptionLog(throwable, buf);
		}
	}

	private Throwable getNextCause(Throwable throwable)
	{

		// Special cases are tried first: target exception, SQL next exception, then the remote
		// detail; an InvocationTargetException with a null target falls through to the reflective
		// lookup.
		if ((throwable instanceof InvocationTargetException) 
			&& ((InvocationTargetException)throwable)
				.getTargetException() != null)
		{
			return ((InvocationTargetException)throwable).getTargetException();
		}

		if (throwable instanceof SQLException)
		{
			return ((SQLException)throwable).getNextException();
		}
		
		if (throwable instanceof RemoteException) 
		{
		    return ((RemoteException)throwable).detail;
		}
		
		// look up getCause by reflection
		try {
            if (throwable.getClass().getMethod("getCause", null) == null) 
            {
                return null;
            }
            else 
            {
                Throwable cause = (Throwable)(throwable.getClass().
                                              getMethod("getCause", 
                                              null).invoke(throwable, null));                
                return cause;
            }
        }
        catch (Exception e) 
        {
            return null;
        }

	}

	protected void exceptionLog(Throwable throwable, StringBuffer buf)
	{
		exceptionLogThrow(throwable, buf);
	}

	protected void exceptionLogMessage(Throwable throwable, StringBuffer buf)
	{
		buf.append(DELIMETER);
		buf.append("Exception : ");
		buf.append(throwable.getMessage());
	}

	protected void exceptionLogThrow(Throwable throwable, StringBuffer buf)
	{
		
		buf.append(DELIMETER);
		buf.append("Frame     : ");
		
		StringWriter stringWriter = new StringWriter();
		// PssInternalException supplies its own stack trace printer; other throwables use the
		// standard one.
		if (throwable instanceof PssInternalException)
		{
			PssInternalException th = (PssInternalException)throwable;
			th.printMessageStackTrace(new PrintWriter(stringWriter));
		}
		else
		{
			throwable.printStackTrace(new PrintWriter(stringWriter));
		}
		
		buf.append(stringWriter.toString());
		
	}

}
