/*
 * An unchecked exception that carries a UiMessage (error code, text and parameters) along with
 * logging data, a flag to close the GUI, a notify icon and a map of internal data. Every
 * constructor except the UiMessage one goes through the (int, String, Throwable) constructor. That
 * constructor builds a fresh UiMessage and, when the cause is a PssInternalRuntimeException or a
 * PssInternalException, overwrites its state with that exception's data. The print methods walk
 * the cause chain, and stackContainsClass searches the printed chain as text. An error number of
 * -1 is used when none is given.
 */
package com.sydalia.shared.util.exception;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestIcon;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;

public class PssInternalRuntimeException extends RuntimeException 
{
	/**
	 * Held apart from Throwable's own cause field; getCause is overridden to return it, and both
	 * print paths walk it.
	 */
	private Throwable m_cause = null;
	private UiMessage m_uiMessage;
	
	protected boolean m_closeGui = false;
	protected boolean m_doLog = true;

	private boolean 	m_logDataExists = false;
	/**
	 * Stays at "-1" until setLogData runs or data is copied from a cause.
	 */
	private String 		m_logResource = "-1";
	private Object []	m_logResourceParms = null;
	private Object [] m_logAdditionalParameters = null;
	
	/**
	 * When data is copied from a cause, this field takes the cause's map reference instead of a
	 * copy.
	 */
	private HashMap<String, Object> m_internalData = new HashMap<String, Object>();
	
	private NotifyRequestIcon m_icon = NotifyRequestIcon.WARNING;
	
	public PssInternalRuntimeException()
	{
		this(-1, null, (Throwable) null);
	}
	public PssInternalRuntimeException(String msg)
	{
		this(-1,msg, (Throwable) null);
	}
	public PssInternalRuntimeException(String msg, Throwable exception)
	{
		this (-1, msg, exception);
	}
	public PssInternalRuntimeException(Throwable exception, String msg)
	{
		this (-1, msg, exception);
	}
	public PssInternalRuntimeException(int errNumber)
	{
		this (errNumber, null, (Throwable) null);
	}
	
	public PssInternalRuntimeException(int errNumber, Throwable exception)
	{
		this (errNumber, null, exception);
	}

	public PssInternalRuntimeException(int errNumber, String msg)
	{
		this (errNumber, msg, (Throwable) null);
	}
	
	public PssInternalRuntimeException(PssInternalRuntimeException e)
	{
		this (-1, null, e);
	}
	
	/**
	 * The UiMessage is built from errNumber and msg first, then checkCopyData may replace it. So
	 * with a typed cause, new PssInternalRuntimeException(42, "x", inner) reports inner's error
	 * code, not 42, while getMessage still returns "x".
	 */
	public PssInternalRuntimeException(int errNumber, String msg, Throwable exception)
	{
		super (msg);
		m_cause = exception;
		
		m_uiMessage = new UiMessage(errNumber,msg);
		checkCopyData(exception);
	}
	/**
	 * Skips checkCopyData and leaves m_cause null, so every flag and all log data keep their
	 * defaults.
	 */
	public PssInternalRuntimeException(UiMessage message)
	{
		super (message.getDefaultText());
		m_uiMessage = message;
	}
	
	
	public void setPerformLog(boolean perform)
	{
		m_doLog = perform;
	}
	
	
	/**
	 * Acts on m_uiMessage, which after copying from a runtime cause is the same object as the
	 * cause's, so both see the change.
	 */
	public void setParameter(String name, String value)
	{
		m_uiMessage.setParameterSafe(name, value);
	}


	
	public UiMessage getUiMessage()
	{
		return m_uiMessage;
	}
	
	/**
	 * A null cause or any other Throwable matches neither test, so nothing is copied.
	 */
	private void checkCopyData(Throwable e)
	{
		if (e instanceof PssInternalRuntimeException)
		{
			PssInternalRuntimeException pe = (PssInternalRuntimeException) e;
			copyData(pe);		
		}
	
		if (e instanceof PssInternalException)
		{
			PssInternalException pe = (PssInternalException) e;
			copyData(pe);		
		}		
	}
	
	private void copyData(PssInternalException other)
	{
		m_closeGui = other.getCloseGui();
		m_doLog = other.logError();
		
		m_logDataExists 			= other.logDataExists(); 
		m_logResource 				= other.getLogResource(); 
		m_logResourceParms 		= other.getLogResourceParms(); 
		m_logAdditionalParameters = other.getLogAdditionalParameters();
		m_internalData  			= other.getInternalAll();

		try {
			// Cloned so later edits here do not reach the source; if cloning throws, the same
			// UiMessage is shared instead.
			m_uiMessage  	= (UiMessage)(other.getUiMessage().deepClone());
		} catch (Exception exception) {			
			m_uiMessage  			= other.getUiMessage();
		} 
	}
		
	private void copyData(PssInternalRuntimeException other)
	{
		m_closeGui = other.getCloseGui();
		// The constructor has already assigned this same object to m_cause, so the value does not
		// change.
		m_cause = other; //replace with other
		
		m_doLog = other.m_doLog;
		// Shared, not cloned, unlike the PssInternalException path.
		m_uiMessage = other.m_uiMessage;
		
		m_logDataExists 			= other.m_logDataExists; 
		m_logResource 				= other.m_logResource; 
		m_logResourceParms 		= other.m_logResourceParms; 
		m_internalData 			= other.m_internalData;
		m_logAdditionalParameters =  other.m_logAdditionalParameters; 
	}
	
	public void setCloseGui(boolean close)
	{
		m_closeGui = close;
	}
	
	public boolean getCloseGui()
	{
		return m_closeGui;
	}
	
	public void setErrorNumber(int number)
	{
		m_uiMessage.setCode(number);
	}
	
	public int getErrorNumber()
	{
		return m_uiMessage.getCode();	
	}
	
	public Throwable getCause()
	{
		return m_cause;
	}
		
	public boolean logError()
	{
		return m_doLog;
	}
	
	public void printStackTrace()
	{
		printStackTrace(System.err);		
	}
	
	public void printStackTrace(PrintStream stream)
	{
		// Locking the stream keeps this exception's cause trace and its own trace together when
		// threads print at the same time.
		synchronized (stream) 
		{
			if (m_cause == null)
				stream.println("Begin of complicated error:");
			else
				m_cause.printStackTrace(stream);
			super.printStackTrace(stream);
		}
	}	
	
	public void printMessageStackTrace()
	{
		printMessageStackTrace(System.err);
	}	

	public void printMessageStackTrace(PrintStream print)
	{
		PrintWriter writer = new PrintWriter(print);
		printMessageStackTrace(writer);
	}
	/**
	 * Each PssInternalRuntimeException level prints "caused by: " and its message, then recurses.
	 * The level with a null cause, or the first non-PssInternalRuntimeException cause, prints
	 * "root cause: " and a full stack trace. For a chain A→B→IOException, this gives two "caused
	 * by" lines and then the IOException trace.
	 */
	public void printMessageStackTrace(PrintWriter writer)
	{
		synchronized (writer) 
		{		
			final String ROOT = "root cause: ";
			
			if (m_cause == null)
			{
				writer.print(ROOT);
				super.printStackTrace(writer);
				writer.flush();
				return;
			}
			writer.println("caused by: " + getMessage());
			if(m_cause instanceof PssInternalRuntimeException)
			{
				PssInternalRuntimeException internalCause = (PssInternalRuntimeException) m_cause;
				internalCause.printMessageStackTrace(writer);
			}
			else
			{
				writer.print(ROOT);
				m_cause.printStackTrace(writer);
			}
			
			writer.flush();
		}
	}

	/**
	 * Strips stack-frame lines: when "at " starts at index 0–2, only the text before it is kept,
	 * and only if that text is non-blank. "\tat com.x.Foo" has atPosition 1 and prefix "\t", so it
	 * is dropped. Other lines are kept with "\n" added, and null input gives "".
	 */
	static public String toMsgString(String messageMixedText)
	{
		StringBuffer strTmp = new StringBuffer();
		String str = null;

		try
		{
			if (messageMixedText != null)
			{		
				BufferedReader reader = new BufferedReader(new StringReader(messageMixedText));
				String line = null;
				while((line = reader.readLine()) != null)
				{
					int atPosition = line.indexOf("at ");
					if ((atPosition >= 0) && (atPosition <= 2))
					{
						str = line.substring(0, atPosition);
						if (!str.trim().equals(""))
							strTmp.append(str + "\n");
					}
					else
						strTmp.append(line + "\n");
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return strTmp.toString();
	}
	

	/**
	 * Additional log parameters are kept apart and are not reset here.
	 */
	public void setLogData(String logResourceNumber, Object []resourceParms)
	{
		m_logDataExists = true;
		m_logResource = logResourceNumber;
		m_logResourceParms = resourceParms;
	}


	public boolean logDataExists(){return m_logDataExists;}
	public String getLogResource(){return m_logResource;}
	public Object [] getLogResourceParms(){return m_logResourceParms;}	
	
	/**
	 * Renders the chain into memory and searches it as plain text, so "com.x.Foo" also matches
	 * "com.x.FooBar".
	 */
	public boolean stackContainsClass(String className) throws PssInternalException
	{
		DynamicBufferPrintStream print = new DynamicBufferPrintStream();
		printMessageStackTrace(print.getPrint());
		String stack = print.getResultString();
		if (stack.indexOf(className) != -1)
			return true;
		return false;
	}
	
	public Parameters getParameters(){return m_uiMessage.getParameters();}
	public void setParameters(Parameters parameters){m_uiMessage.setParameters(parameters);}


	public void setInternalData(String name, Object value){m_internalData.put(name, value);}
	public Object getInternalData(String name){return (Object)m_internalData.get(name);}
	public HashMap<String, Object> getInternalAll(){return m_internalData;}
	
	
	/**
	 * Grows the array by exactly one per call: with two existing entries a length-3 array is made
	 * and o lands at index 2. The first call creates a one-element array.
	 */
	public void addLogAdditionalParameter(Object o)
	{
		if (m_logAdditionalParameters != null)
		{
			Object[] temp = m_logAdditionalParameters;
			
			m_logAdditionalParameters = new Object [temp.length + 1];
			
			for (int parameter = 0; parameter < temp.length; parameter++)
			{
				m_logAdditionalParameters[parameter] = temp[parameter];
			}
			
			m_logAdditionalParameters[temp.length] = o;
		}
		else
		{
			m_logAdditionalParameters = new Object[] {o};
		}
	}	
	
	public Object[] getLogAdditionalParameters()
	{
		return m_logAdditionalParameters;
	}
	
	public NotifyRequestIcon getNotifyIcon()
	{
		return m_icon;
	}
	
	public void setNotifyIcon(NotifyRequestIcon icon)
	{
		m_icon = icon;
	}
}
