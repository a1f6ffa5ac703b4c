package com.sydalia.shared.exception;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;

/**
 *
 * @see PssInternalException for further information
 * This class duplicates PssInternalException, but extends <B>RuntimeException</B> instead of <b>Exception</b>.
 * Read carefully and choose wisely, whether to use this class or PssInternalException.
 * 
 */

public class PssInternalRuntimeException extends java.lang.RuntimeException {
	
	private Throwable m_cause = null;
	private UiMessage m_uiMessage;
	protected boolean m_closeGui = false;
	protected boolean m_doLog = true;
	private boolean m_logDataExists = false;
	private String m_logResource = "-1";
	private Object[] m_logResourceParms = null;
	private Object[] m_logAdditionalParameters = null;
	private HashMap<String, Object> m_internalData = new HashMap<String, Object>();
	
	
	/**
	 * Default constructor, with no message, error number or cause.
	 * The error number can be set later with setErrorNumber(int), or
	 * use the PssInternalRuntimeException(int errNumber) constructor
	 * to set it directly.
	 * 
	 */
	public PssInternalRuntimeException() {
		// The error number -1 means unset, matching getErrorNumber() of a freshly built exception.
		this(-1,(String)null,(Throwable)null);
	}

	/**
	 * Construct a new <code>PssException</code> with the specified message
	 * 
	 * @param msg
	 *            an error message describing the exception.
	 */
	public PssInternalRuntimeException(String msg) {
		this(-1,msg,(Throwable)null);
	}

	/**
	 * Construct a new <code>PssException</code> with the specified message
	 * and a specified cause. In most cases, if you specify the message then
	 * you don't need to specify the cause as a separate parameter, since the
	 * message usually has all the information; but in case you need it,
	 * this constructor is here.
	 * 
	 * @param msg
	 *            an error message describing the exception.
	 */
	public PssInternalRuntimeException(String msg, Throwable exception) {
		this(-1,msg,exception);
	}

	/**
	 * Construct a new <code>PssException</code> with the specified exception
	 * and an error message
	 * 
	 * @param msg
	 *            an error message.
	 */
	public PssInternalRuntimeException(Throwable exception, String msg) {
		this(-1,msg,exception);
	}

	/**
	 * Construct a new <code>PssException</code> with the specified error number
	 * <P>The message for such exception is initially null, that is there's no message.
	 * You should set message/parameters or an error number, or else you may get an error
	 * when sending message to the client or to the log</P>
	 * 
	 * @param errNumber
	 *            the error number of the resource.
	 */
	public PssInternalRuntimeException(int errNumber) {
		this(errNumber,(String)null,(Throwable)null);
	}

	/**
	 * Construct a new <code>PssException</code> with the specified error number
	 * and a specified cause.
	 * Please read the info of {@link PssInternalRuntimeException#PssInternalRuntimeException(String, Throwable)}
	 * @param errNumber
	 * @param exception
	 */
	public PssInternalRuntimeException(int errNumber, Throwable exception) {
		this(errNumber,(String)null,exception);
	}

	/**
	 * Construct a new <code>PssException</code> with the specified error number and message, without a cause.
	 * @param errNumber
	 * @param msg - will be set as the UI message and as the exception message
	 */
	public PssInternalRuntimeException(int errNumber, String msg) {
		this(errNumber,msg,(Throwable)null);
	}

	/**
	 * Copy constructor.<BR>
	 * Please note that following the copy, the cause set to this new exception will be the original exception
	 * @param e
	 */
	public PssInternalRuntimeException(PssInternalRuntimeException e) {
		this(-1,(String)null,e);
	}

	/**
	 * This is THE constructor. All other constructors, except the UiMessage one, end with calling this constructor.
	 * @param msg - set to UiMessage and message
	 * @param exception - set as Cause
	 */
	public PssInternalRuntimeException(int errorNumber, String msg,Throwable exception) {
		super(msg);
		m_cause = exception;
		m_uiMessage = new UiMessage(errorNumber, msg);
		// A PssInternal cause overwrites the UiMessage built here, so errorNumber and msg are
		// dropped from the UI message. msg remains the Throwable message.
		checkCopyData(exception);
	}

	/**
	 * Construct a new exception with the given UiMessage.
	 * @param message
	 */
	public PssInternalRuntimeException(UiMessage message) {
		// There is no null check: a null message throws a NullPointerException from
		// getDefaultText(). This class has no explicit-message flag, so getMessage() is always the
		// Throwable message.
		super(message.getDefaultText());
		m_uiMessage = message;
	}


	/**
	 * set perform log true/false,
	 * @param perform
	 */
	public void setPerformLog(boolean perform) {
		m_doLog = perform;
	}
	
	/**
	 * Set one parameter in the UiMessage of the exception<P>
	 * Can cause exceptions if names/values are null or too long (or names are too short)
	 * UiMessage is left unchanged in such case if the parameter is new, or the old value is retained.
	 * if such use cases should be known to users, use to the 'safer' setParameter of the UiMessage, through  m_uiMessage.setParameter(...)<BR>
	 * 
	 * @param name String name of the parameter
	 * @param value String value of the parameter.
	 */
	public void setParameter(String name, String value) {
		m_uiMessage.setParameterSafe(name, value);
	}
	
	/**
	 * 
	 * @return the UiMessage of this exception, containing the message and its parameters and its number.
	 */
	public UiMessage getUiMessage() {
		return m_uiMessage;
	}

	/**
	 * copies the data of the given cause if it is a PssInternalRuntimeException or a PssInternalException
	 * @param e
	 */
	private void checkCopyData(Throwable e) {
		if (e instanceof PssInternalRuntimeException) {
			PssInternalRuntimeException pe = (PssInternalRuntimeException)e;
			copyData(pe);
		}
		// Both checks run, but a cause can match only one of them.
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			copyData(pe);
		}
	}
	
	/**
	 * copy data for deep clone
	 * @param other
	 */
	private void copyData(PssInternalException other) {
		m_closeGui = other.getCloseGui();
		m_doLog = other.logError();
		m_logDataExists = other.logDataExists(); 
		m_logResource = other.getLogResource();
		m_logResourceParms = other.getLogResourceParms();
		m_logAdditionalParameters = other.getLogAdditionalParameters();
		m_internalData = other.getInternalAll();
		try {
			// The message might contain objects that are not by passed by value - clone it
			m_uiMessage = (UiMessage)other.getUiMessage().deepClone();
		} catch (Exception e) {
			 // something else was passed, and doesn't has a 'deep' clone that works. don't copy it.
			m_uiMessage = other.getUiMessage();  
		}
	}
	
	/**
	 * copy data of the other exception
	 * @param other
	 */
	private void copyData(PssInternalRuntimeException other) {
		m_closeGui = other.getCloseGui();
		m_cause = other;
		m_doLog = other.m_doLog;
		// The UiMessage is shared, not cloned: setParameter or setErrorNumber on either exception
		// changes both. The internal data map is shared in the same way.
		m_uiMessage = other.m_uiMessage;
		m_logDataExists = other.m_logDataExists;
		m_logResource = other.m_logResource;
		m_logResourceParms = other.m_logResourceParms;
		m_internalData = other.m_internalData;
		m_logAdditionalParameters = other.m_logAdditionalParameters;
	}
	
	
	/**
	 * set when GUI should be closed
	 * 
	 * @param close
	 */ 
	public void setCloseGui(boolean close)
	{
	  m_closeGui=close;
	}
	
	/**
	 * whether the GUI should be closed
	 * 
	 * @return boolean
	 */
	public boolean getCloseGui() 
	{
	  return m_closeGui;
	}
	
	/**
	 * Set the error number of the exception. Please see this class's documentation
	 * on further information of the error number.
	 * @param number - used for classification of different similar exceptions with same behaviour
	 */
	public void setErrorNumber(int number) {
		m_uiMessage.setCode(number);
	}
	
	/** returns the error number of the exception. Please see documentation of this
	 * exception on the error_number
	 * @return int error number */
	public int getErrorNumber() {
		return m_uiMessage.getCode();
	}
	
	/**
	 * Returns the cause of this exception.
	 * 
	 * @returns the cause (which may be <tt>null</tt>).
	 * @see Throwable#getCause()
	 */
	public Throwable getCause() {
		return m_cause;
	}
	
	/**
	 * log the error?
	 * 
	 * @returns boolean
	 */
	public boolean logError() {
		return m_doLog;
	}
	
	/**
	 * Prints this throwable and its backtrace to the standard error stream.
	 * 
	 * @see Throwable#printStackTrace()
	 */
	public void printStackTrace() {
		printStackTrace(System.err);
	}
	
	/**
	 * Prints this throwable and its backtrace to the specified print stream.
	 * 
	 * @param stream
	 *            <tt>PrintStream</tt> to use for output
	 * @see Throwable#printStackTrace()
	 */
	public void printStackTrace(PrintStream stream) {
		synchronized (stream) {
		if (m_cause == null) {
			 stream.println("Begin of complicated error:");
			 }
		else
		{
		 m_cause.printStackTrace(stream);
		}
		super.printStackTrace(stream);		
		
	} 
	}
	
	/**
	 * printMessageStackTrace
	 * Prints the exception and its backtrace to the standard error stream.
	 */
	public void printMessageStackTrace() {
		printMessageStackTrace(System.err);
	}
	/**
	 * printMessageStackTrace
	 * Prints this throwable and its backtrace to the specified print stream.
	 * @param print PrintStream
	 */
	public void printMessageStackTrace(PrintStream print) {
		// The writer buffers, so output reaches print only through the flushes in the callee.
		PrintWriter writer = new PrintWriter(print);
		printMessageStackTrace(writer);
	}
	
	/**
	 * printMessageStackTrace
	 * Prints this throwable and its backtrace to the specified print writer.
	 * @param writer PrintWriter
	 */
	public void printMessageStackTrace(PrintWriter writer) {
		synchronized (writer) {
			String ROOT="root cause: ";
			if (m_cause == null) {
					
				writer.print(ROOT);
				super.printStackTrace(writer);
				writer.flush();
				return;
			}
			else {
				writer.println("caused by: "+getMessage());
			}
			
			// Only PssInternalRuntimeException causes are walked as "caused by:" lines. A
			// PssInternalException cause is printed as the root with its own printStackTrace,
			// which prints its cause first.
			if  (m_cause instanceof PssInternalRuntimeException) {
				PssInternalRuntimeException th1=(PssInternalRuntimeException)m_cause;
				th1.printMessageStackTrace(writer);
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
	 * extracts the message lines out of a text mixed with stack trace lines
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
					// Stack frame lines such as "\tat pkg.Cls.m(Cls.java:10)" have "at " at index
					// 1. Any line with "at " at index 0 to 2 is cut before it, and the line is
					// dropped if only whitespace remains.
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
	

	/**
	 * set log data to be used for the logging in Logger, instead of
	 * the default resource.
	 */
	public void setLogData(String logResourceNumber, Object[] resourceParms) {
		m_logDataExists = true;
		m_logResource = logResourceNumber;
		m_logResourceParms = resourceParms;		
	}
	
	/**
	 * Get if log data exists
	 * 
	 * @return boolean
	 */
	public boolean logDataExists() {
		return m_logDataExists; 
	}
	
	/**
	 * Get if log data resource
	 * 
	 * @return String
	 */
	public String getLogResource() {
		return m_logResource;		
	}
	
	/**
	 * get log data resource parameters
	 * 
	 * @return Object[]
	 */
	public Object[] getLogResourceParms() {
		return m_logResourceParms;		
	}
	
	
	/**
	 * checking if the Stack contains a specific class
	 * 
	 * @return boolean
	 * @exception PssInternalException
	 */
	public boolean stackContainsClass(String className) throws PssInternalException
	{
		// checks if the stackMessage contains className. if yes returns true else false
		DynamicBufferPrintStream print=new DynamicBufferPrintStream();
		printMessageStackTrace(print.getPrint());
		String stack=print.getResultString();
		// This is a substring match over the printed chain, so partial class names and message
		// text also match.
		if (stack.indexOf(className) != -1) {
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Get parameters
	 */
	public Parameters getParameters() {
		return m_uiMessage.getParameters();
	}
	
	/**
	 * Set the parameters of the UiMessage
	 */
	public void setParameters(Parameters parameters) {
		m_uiMessage.setParameters(parameters);
	}

	/**
	 * set internal data, to be returned in the xml if requested
	 * @param name
	 * @param value
	 */
	public void setInternalData(String name, Object value) {
		m_internalData.put(name, value);
	}
	
	/**
	 * get internal data 
	 * @param name
	 * @return
	 */
	public Object getInternalData(String name) {
		return m_internalData.get(name);
	}

	/**
	 * 
	 * @return all the internal data of this exception
	 */
	public HashMap<String, Object> getInternalAll() {
		return m_internalData;
	}
	
	/**
	 * see the same function in PssInternalException for further information
	 * @param o
	 */
	public void addLogAdditionalParameter(Object o) {
		if (m_logAdditionalParameters == null) {
			m_logAdditionalParameters = new Object[] { o };
		}
		else
		{
			Object[] temp = m_logAdditionalParameters;
			// The array grows by one on each call, so arrays returned earlier or shared through
			// copyData stay unchanged.
			m_logAdditionalParameters = new Object[temp.length + 1];
			for (int parameter = 0 ; parameter < temp.length; parameter++) {
				m_logAdditionalParameters[parameter] = temp[parameter];
			}
			m_logAdditionalParameters[temp.length] = o;
		}
	}

	/**
	 * 
	 * @return the additional parameters to pass to the logger, see example on addLogAdditionalParameter for further information.
	 */
	public Object[] getLogAdditionalParameters() {
		return m_logAdditionalParameters;
	}

}
