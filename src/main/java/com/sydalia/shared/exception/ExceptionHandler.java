package com.sydalia.shared.exception;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;

import java.io.BufferedReader;
import java.io.StringReader;

import org.jdom.Element;

/**
 * common class for dealing with a java exception.
 */
public class ExceptionHandler {

	/**
	 * logs the given exception as a warning, and creates an error element from
	 * it in case of {@link PssInternalException}.
	 * 
	 * @param e
	 * @param logger
	 * @return an XML Element with the details of the exception if it is an
	 *         instance of {@link PssInternalException} or a default XML with
	 *         the message if this is another exception.
	 * @see ExceptionHandler#logAndReturnXmlError(Throwable, Logger, Level)
	 */
	public static Element logAndReturnXmlError(Throwable e, Logger logger) {
		// WARNING is the default level when none is given.
		return logAndReturnXmlError(e, logger, Level.WARNING);
	}

	/**
	 * logs the given exception, and creates an error element from it in case of
	 * {@link PssInternalException}. In any case, an XML document is returned.
	 * <P>
	 * If the exception is a {@link PssInternalException}, the log will be
	 * performed only if
	 * {@link PssInternalException#logError()}
	 * returned <b>true</b>. Otherwise, the <b>resourceName</b> and the
	 * resourceParms will be retrieved from the {@link PssInternalException} in
	 * case they were set. The log will be written according to the level
	 * parameter.<BR>
	 * If no resourceName or resourceParm was set, the general resource
	 * <b>1001500</b> with {@link Exception#getMessage()} as its parameter
	 * is written to the log.
	 * </p>
	 * @param e
	 *            the exception
	 * @param logger
	 *            the logger to log to
	 * @param level
	 *            the level to use in case of a log
	 * @return Element the element of the exception
	 */
	public static Element logAndReturnXmlError(Throwable e, Logger logger, Level level) {
		boolean addError = true;
		boolean doLog = true;
		String logResourceId = "1001500";
		// The general resource takes the exception message as its only parameter. It stays in use
		// unless a PssInternalException has log data set through setLogData.
		Object[] logResourceParms = new Object[] {
				e.getMessage()
		};
		Object[] logAddtionalParameters = null;
		Element error = null;
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			doLog = pe.logError();
			if (pe.logDataExists()) {
				logResourceId = pe.getLogResource();
				logResourceParms = pe.getLogResourceParms();
			}
			logAddtionalParameters = pe.getLogAdditionalParameters();
			// An error number of -1 counts as unset. Only a set number makes the XML come from the
			// UiMessage; otherwise the generic error from makeError is used.
			if (pe.getErrorNumber() != -1) {
				addError = false;
				error = pe.getUiMessage().toXml("error");
			}
			// This runs even when error is null and then adds nothing, so internal data reaches
			// the XML only with a UiMessage-based error.
			addInternalErrorData(error, pe);
		}
		// With a null logger nothing is logged, but the XML is still built. When logError() is
		// false, logging is skipped too.
		if (doLog && logger != null) {
			logger.log(level, logResourceId, null, logResourceParms, logAddtionalParameters, e);
		}
		if (addError) {
			error = makeError(-1, e.getMessage());
		}
		addNotifyIcon(error, e);
		return error;
	}

	private static void addNotifyIcon(Element error, Throwable e) {
		if (!(e instanceof PssInternalException) || ((PssInternalException)e).getNotifyIcon() == null) {
			return;
		}
		error.addContent(new Element("icon").setText(((PssInternalException)e).getNotifyIcon().toString()));
	}

	/**
	 * adds the internal data of the exception to the error element, if there is any.
	 * @param error
	 * @param e
	 */
	private static void addInternalErrorData(Element error, PssInternalException e) {
		if (error == null) {
			return;
		}
		Element internal = null;
		try {
			internal = e.getInternalAllAsXml();
		} catch (Exception e2) {
			// The error is happening inside, so do not throw any more exceptions :)
			PssInternalException.printMessageStackTrace(e2);
			return;
		}
		if (internal == null) {
			return;
		}
		error.addContent(internal);
	}

	private static Element makeError(int code, String msg) {
		Element error = new Element("error");
		// The code is always written, e.g. "-1". The description element is left out when msg is
		// null.
		error.addContent(new Element("code").setText(new Integer(code).toString()));
		if (msg != null) {
			error.addContent(new Element("description").setText(msg));
		}
		return error;
	}
	
	/**
	 * return the message and all the inner messages of this exception and all its inner
	 * causes
	 * 
	 * @return String
	 * @exception PssInternalException
	 */
	public static String getMessageStack(Throwable e,boolean messagesOnly) throws PssInternalException {
		DynamicBufferPrintStream print = new DynamicBufferPrintStream();
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException) e; 
			pe.printMessageStackTrace(print.getPrint());
		}
		else { 
			// A non-PssInternalException gets the standard JDK trace, so messagesOnly leaves only
			// its header lines.
			e.printStackTrace(print.getPrint());
		}
		String result=print.getResultString();
		if (messagesOnly) {
		  result=toMsgString(result);
		}		
		return result;
	}
	
	/**
	 * extracts the message string
	 * @param messageMixedText
	 * @return
	 */
	public static String toMsgString(String messageMixedText) {
		StringBuffer strTmp = new StringBuffer();
		String str = null;
		try
		{
			if (messageMixedText != null)
			{				
				BufferedReader reader = new BufferedReader(new StringReader(messageMixedText));
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					// Stack frame lines look like "\tat pkg.Cls.m(Cls.java:10)", where "at " is at
					// index 1. Any line with "at " at index 0 to 2 is cut before it, and the line
					// is dropped if only whitespace is left.
					int atPosition = line.indexOf("at ");
					if(atPosition >= 0 && atPosition <= 2)
					{
						str = line.substring(0,atPosition);
						if(!str.trim().equals(""))
						{
							strTmp.append(str +"\n");
						}
					}
					else
					{
						// Every other line is kept whole, including "caused by: " and "root cause:
						// " message lines.
						strTmp.append(line + "\n");
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strTmp.toString();
	}	

}
