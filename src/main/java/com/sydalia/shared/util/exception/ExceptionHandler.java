/*
 * Turns any Throwable into a JDOM "error" element and optionally logs it first, and also renders
 * exception chains as text. logAndReturnXmlError takes the error number, UI message, log resource,
 * internal data and notify icon from a PssInternalException, and uses the plain message for
 * anything else. getMessageStack and toMsgString produce a printable stack that can be reduced to
 * its message lines.
 */
package com.sydalia.shared.util.exception;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiMessageXml;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.BufferedReader;
import java.io.StringReader;

import org.jdom.Element;

public class ExceptionHandler {

	/**
	 * Element name under which getInternalAllAsXml wraps an exception's internal data.
	 */
	public static final String INTERNAL = "internal";
	
	public static Element logAndReturnXmlError(Throwable e, Logger logger) {
		// Convenience overload that logs at WARNING level.
		return logAndReturnXmlError(e, logger, Level.WARNING);
	}

	/**
	 * Starts from a generic log resource with the exception message as its only parameter and a
	 * code -1 error element; a PssInternalException can suppress logging, replace the log resource
	 * and supply a UI-message-based element.
	 */
	public static Element logAndReturnXmlError(Throwable e, Logger logger, Level level) {
		boolean addError = true;
		boolean doLog = true;
		String logResourceId = "1001500";
        Object [] logResourceParms = {e.getMessage()};
        Object [] logAddtionalParameters = null;
        Element error = null;
        
        if (e instanceof PssInternalException) {
            PssInternalException pe = (PssInternalException)e;
            doLog = pe.logError();
            if (pe.logDataExists()) {
                logResourceId = pe.getLogResource();
                logResourceParms = pe.getLogResourceParms();
            }
            logAddtionalParameters = pe.getLogAdditionalParameters();
            // An error number of -1 means no number was set. If the UI message cannot be
            // converted, addError is set back so the plain code -1 element is built instead.
            if (pe.getErrorNumber() != -1) {
            	addError = false;
            	try {
            		error = UiMessageXml.toXml(pe.getUiMessage(), "error");
            	} catch (Exception convertError) {
            		addError = true;
            	}
            }
            
            // If the plain element is built further down, error is still null here, so internal
            // data is attached only to a UI-message-based element.
            addInternalErrorData(error, pe);
        }
    	
        // A null logger silently skips logging but still produces the element.
        if (doLog && logger != null) {
    		logger.log(level, logResourceId, null, logResourceParms, logAddtionalParameters, e);
        }
        if (addError) {
    		error = makeError(-1, e.getMessage());
        }
        addNotifyIcon( error, e );
        return error;	
	}

	/**
	 * Appends an icon child only for PssInternalException with a non-null icon; getNotifyIcon
	 * defaults to WARNING, so most such errors get one.
	 */
	private static void addNotifyIcon(Element error, Throwable e) {
		
		if (!(e instanceof PssInternalException)) {
			return;
		}
				
		PssInternalException pe = (PssInternalException)e;
		if (pe.getNotifyIcon() == null) {
			return;
		}
		
		Element icon = new Element("icon");
		icon.setText(pe.getNotifyIcon().toString());
		error.addContent(icon);
		
	}

	private static void addInternalErrorData(Element error, PssInternalException e) {
		if (error == null) {
			return;
		}
		Element internal = null;
		try {
			internal = getInternalAllAsXml(e);
		} catch (Exception ex) {
			PssInternalException.printMessageStackTrace(ex);
			return;
		}
		if (internal == null) {
			return;
		}
		error.addContent(internal);
	}

	/**
	 * Returns null when there is no internal data, so callers attach nothing. Each value is stored
	 * as its toString text, with null values written as the literal "null".
	 */
	public static Element getInternalAllAsXml(PssInternalException e) throws PssInternalException {
		if (e.getInternalAll().size() == 0)
			return null;
		Parameters parameters = new Parameters();
		for (String name : e.getInternalAll().keySet()) {
			Object value = e.getInternalAll().get(name);
			if (value == null) {
				value = "null";
			}
			parameters.setParameter(name, value.toString());
		}
		return ParametersXml.toXml(parameters, INTERNAL, XmlSyntax.PARAMETERS);
	}

	/**
	 * Every call here passes code -1; the description child is left out when the message is null.
	 */
	private static Element makeError(int code, String msg) {
		Element error = new Element("error");
		error.addContent(new Element("code").setText(new Integer(code).toString()));
		if (msg != null) {
			error.addContent(new Element("description").setText(msg));
		}
		return error;
	}
	
	/**
	 * A PssInternalException prints its message chain, which leaves out internal data. Any other
	 * Throwable prints its standard stack trace.
	 */
	public static String getMessageStack(Throwable e, boolean messagesOnly) throws PssInternalException {
		DynamicBufferPrintStream print = new DynamicBufferPrintStream();
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			pe.printMessageStackTrace(print.getPrint());  // No internal properties in message stack!
		} else {
			e.printStackTrace(print.getPrint());
		}
		String result = print.getResultString();
		if (messagesOnly)
			result = toMsgString(result);
		return result;
	}

	/**
	 * Drops lines where "at " starts within the first three characters, which treats them as stack
	 * frames. For example, "\tat x.Y.z(Y.java:5)" has "at " at index 1 and a blank prefix, so it
	 * is removed. "caused by: boom" is kept whole. A null input gives an empty string.
	 */
	public static String toMsgString(String messageMixedText){
		StringBuffer strTmp = new StringBuffer();
		String str = null;
		BufferedReader reader = null;
		String line = null;
		try {
			if ( messageMixedText == null)
				return strTmp.toString();
			reader = new BufferedReader( new StringReader( messageMixedText));
			while ((line = reader.readLine()) != null) {
				int atPosition = line.indexOf("at ");
				if ((atPosition >= 0) && (atPosition <= 2)) {
					// Only a non-blank prefix before the frame marker survives as a line of its
					// own.
					str = line.substring(0, atPosition);
					if (!str.trim().equals( ""))
						strTmp.append( str + "\n");
				} else
					strTmp.append( line + "\n");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	return strTmp.toString();
}
	
}
