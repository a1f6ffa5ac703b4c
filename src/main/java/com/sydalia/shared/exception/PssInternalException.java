package com.sydalia.shared.exception;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestIcon;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.syntax.XmlSyntax;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Used for checked exceptions, like client-server communication errors.
 * <P>
 * The class contains a new option, addLogAdditionalParameter. this is due to
 * the fact that one cannot Internationalize the exception. When returning
 * information to the log, such an information might be needed. This allow
 * setting such an information and extracting it on the place where logging
 * take place.<BR>
 * Extracting can be achieved using the static function getAdditionalLogParameters
 * and with getInternalAll(), which returns a HashMap of all internal data.
 * </P><P>
 * This class contains several possibilities of logging<ol>
 *     <li>Logging under a logger, by passing the logger and calling the log method of 
 *     {@link com.sydalia.shared.logger.Logger}</li>
 *     <li>Logging to {@link System#out} or {@link System#err} by using the print method</li>
 *     <li>Printing to a {@link PrintStream}</li></ol>
 * </P><P>
 * The message can be passed to the user by selecting the constructor which uses only number and message.
 * This will make the message to be sent direct to the user. Typically this is used when the
 * message should be sent to the user and to the log "as is".
 * <i><B>Important notice:</b><i><BR>
 * The parameters you set on this class will <b>not</b> be sent to the log when logging the
 * exception, unlike the resource. The resource might have some parameters that are translated
 * to the message using the {@link com.sydalia.shared.util.ui.UiMessage#getTextSafe()} method.<P>
 * Another option to use the class is setting a cause Throwable. This will add the cause to the
 * output on logging or printing. The inner-most cause can be extracted with 'getFirstCause'
 * and than processed.	
 * </P>
 */
public class PssInternalException extends java.lang.Exception {
	public static final String INTERNAL = "internal";
	
	private Throwable m_cause = null;
	private UiMessage m_uiMessage;
	protected boolean m_doLog = true;
	private boolean m_logDataExists = false;
	private String m_logResource = "-1";
	private Object[] m_logResourceParms = null;
	private Object[] m_logAdditionalParameters = null;
	// Whether {@link #m_uiMessage} was set explicitly (that is, not constructed
	// in {@link #PssInternalException(Throwable, String)}. This affects the way
	// {@link #getMessage()} returns the message.
	protected boolean m_uiMessageSetExplicit = false;
	//defaults to false, when client decides to close gui that throws this exception will be set to true;
	protected boolean m_closeGui = false;
	private NotifyRequestIcon m_icon = NotifyRequestIcon.WARNING;
	private HashMap<String, Object> m_internalData = new HashMap<String, Object>();
	
	
	/**
	 * Construct a new <code>PssException</code> with the specified exception
	 * and an error message.
	 * <P>Cause set by the constructor is:</P>
	 * <ul><li>constructor parameters: exception and msg.</li><ul>
	 * <P>Message set to UiMessage is:</P>
	 * <ul><li>constructor parameters: msg (default text), number is set ot UNKOWN (-1)</li><ul><i>
	 * @param msg
	 *            an error message.
	 */
	public PssInternalException(Throwable exception,String msg) {
		super(msg);
		m_cause = exception;
		m_uiMessage = new UiMessage(msg);
		checkCopyData(exception);
	}

	/**
	 * same as constructor (Throwable, String) only that the paramteres order is reversed, 
	 * and here please notice that methods to get the message of the real exception
	 * will not behave as _you_ think they should.<BR>
	 * @param msg
	 * @param exception
	 */
	public PssInternalException(String msg,Throwable exception) {
	    this(exception,msg);
	}
	
	/**
	 * Construct a new <code>PssException</code> with the specified message
	 * and error number, please see the documentation on this class for further information on how
	 * logging, constructors and messages works.<P>
	 * <P>Cause set by the constructor is:</P>
	 * <ul><li>none</li><ul>
	 * <P>Message set to UiMessage is:</P>
	 * <ul><li>constructor parameters: number and defaultText.</li><ul><i>
	 * @param msg
	 *            an error message describing the exception.
	 */
	public PssInternalException(int errorNumber,String msg) {
		super(msg);
		m_cause = null;
		m_uiMessage = new UiMessage(errorNumber,msg);
		m_uiMessageSetExplicit = true;
	}

	/**
	 * 
	 * Same as PssInternalException(-1) - that is, it creates a
	 * PssInternalException with no message/parameters or error number, nor a
	 * cause. Data such as the error number can be set later, e.g. with
	 * {@link #setErrorNumber(int)}, before the exception reaches an external entity (like a
	 * GUI/log system).
	 * <P>Cause set by the constructor is:</P>
	 * <ul><li>none</li><ul>
	 * <P>Message which will be set to UiMessage:</P>
	 * <ul><li>none</li><ul><i>
	 */
	public PssInternalException() {
		// The code is -1, so getMessage() returns null until a number or message is set.
		this((String)null);
	}
	
	/**
	 * Construct a new <code>PssException</code> with the specified message;
	 * the <code>getCause()</code> method will return null.
	 * <P>Cause set by the constructor is:</P>
	 * <ul><li>none</li><ul>
	 * <P>Message set to UiMessage is:</P>
	 * <ul><li>constructor parameters: msg (default text), number is set ot UNKNOWN (-1).</li><ul><i>
	 * @param msg
	 *            an error message describing the exception.
	 */
	public PssInternalException(String msg) {
		this(-1,msg);
	}
	
	/**
	 * Same as PssInternalException(errNumber, null), to set the error number
	 * @param errNumber
	 */
	public PssInternalException(int errNumber) {
		this(errNumber,(String)null);
	}
	
	/**
	 * same as constructor PssInternalException(Throwable, String) with the 
	 * exceptions message used as the constructor message.
	 * <ul><li>constructor parameters: msg (default text), number is set ot UNKNOWN (-1)</li><ul><i>
	 * @param exception
	 */
	public PssInternalException(Throwable exception) {
		// The given exception must not be null, since its message is read here.
		this(exception,exception.getMessage());
	}

	/**
	 * 
	 * Copy constructor.<BR>
	 * Please note that following the copy, the cause set to this new exception 
	 * will be the original exception
	 * @param e a PssInternalException to copy
	 */
	public PssInternalException(PssInternalException e) {
		// A null msg means the Throwable message is null. getMessage() still returns the copied
		// UiMessage text only if the source set it explicitly with a code other than -1.
		this((Throwable)e,null);
	}

	/**
	 * this constructor supports the error / message parameters of UiMessage, please see documentation on this class.
	 * @param message
	 */
	public PssInternalException(UiMessage message) {
		super(message.getDefaultText());
		checkUiMessage(message);
		m_uiMessage = message;
		m_uiMessageSetExplicit = true;
	}

	private void checkUiMessage(UiMessage message) {
		if (message == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * set perform log true/false,                              
	 * @param perform
	 */
	public void setPerformLog(boolean perform) {
		m_doLog = perform;
	}
	
	/**
	 * Set the UiMessage of the exception.
	 * 
	 * @param message UiMessage - cannot be null.
	 * @exception NullPointerException
	 */
	public void setUiMessage(UiMessage message) {
		checkUiMessage(message);
		m_uiMessage = message;
		m_uiMessageSetExplicit = true;
	}
	
	/**
	 * Set one parameter in the UiMessage of the exception<P>
	 * Can throw exceptions if names/values are null or too long (or names are too short). Those exceptions are caught and ignored. 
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
	 * Set one parameter in the UiMessage of the exception<P>
	 * Can throw exceptions if names/values are null or too long (or names are too short). Those exceptions are caught and ignored. 
	 * UiMessage is left unchanged in such case if the parameter is new, or the old value is retained.
	 * if such use cases should be known to users, use to the 'safer' setParameter of the UiMessage, through  m_uiMessage.setParameter(...)<BR>
	 * 
	 * @param name String name of the parameter
	 * @param value Code
	 */
	public void setParameter(String name, Code value) {
		m_uiMessage.setParameterSafe(name, value);
	}
	/**
	 * Set one parameter in the UiMessage of the exception<P>
	 * Can throw exceptions if names/values are null or too long (or names are too short). Those exceptions are caught and ignored. 
	 * UiMessage is left unchanged in such case if the parameter is new, or the old value is retained.
	 * if such use cases should be known to users, use to the 'safer' setParameter of the UiMessage, through  m_uiMessage.setParameter(...)<BR>
	 * 
	 * @param name String name of the parameter
	 * @param value int value of the parameter.
	 */
	public void setParameter(String name, int value) {
		m_uiMessage.setParameterSafe(name, value);
	}
	/**
	 * same as setParameter(String, int) but with long
	 * @param name
	 * @param value
	 */
	public void setParameter(String name, long value) {
		m_uiMessage.setParameterSafe(name, value);
	}
	

	/**
	 * set when GUI should be closed
	 * 
	 * @param close
	 */ 
	public void setCloseGui(boolean close) {
	  m_closeGui = close;
	}
	
	/**
	 * whether the GUI should be closed
	 * 
	 * @return boolean
	 */
	public boolean getCloseGui()  {
	  return m_closeGui;
	}
	
	/**
	 * 
	 * Get the UiMessage; the UiMessage contains the resourceName and its parameters, as well as the error number. Please see the
	 * documentation of UiMessage for further information.
	 * @return UiMessage
	 */
	public UiMessage getUiMessage() {
		return m_uiMessage;
	}

	/**
	 * copies the data of the given cause if it is a PssInternalException or a PssInternalRuntimeException
	 * @param e
	 */
	private void checkCopyData(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			copyData(pe);
		}
		else if (e instanceof PssInternalRuntimeException) {
			PssInternalRuntimeException pe = (PssInternalRuntimeException)e;
			copyData(pe);
		}
	}
	
	/**
	 * copy data for deep clone.
	 * note: resource strings are not being cloned since immutable
	 * @param other
	 */
	private void copyData(PssInternalRuntimeException other) {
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
		// A null UiMessage from the runtime exception is rejected here with a
		// NullPointerException.
		checkUiMessage(m_uiMessage);
	}
	
	/**
	 * copy data for deep clone
	 * note: resource strings are not being cloned since immutable
	 * @param other
	 */
	private void copyData(PssInternalException other) {
		m_closeGui = other.getCloseGui();
		m_cause = other;
		m_doLog = other.m_doLog;
		m_logDataExists = other.m_logDataExists;
		m_logResource = other.m_logResource;
		m_logResourceParms = other.m_logResourceParms;
		m_logAdditionalParameters = other.m_logAdditionalParameters;
		// The map is shared, not copied: setInternalData on either exception changes both. The
		// arrays are shared too, but addLogAdditionalParameter swaps in a new array, so the other
		// exception keeps its old one.
		m_internalData = other.m_internalData;
		try {
			// The message might contain objects that are not by passed by value - clone it
			m_uiMessage = (UiMessage)other.m_uiMessage.deepClone();
		} catch (Exception e) {
			 // something else was passed, and doesn't has a 'deep' clone that works. don't copy it.
			m_uiMessage = other.m_uiMessage;  
		}
		// do not check UiMessage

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
	 * Set the error number of the exception. Please see this class's documentation for further information
	 * on the error and message system of UiMessage.
	 * @param number
	 */
	public void setErrorNumber(int number) {
		m_uiMessage.setCode(number);
		m_uiMessageSetExplicit = true;
	}
	
	/**
	 * set error number if ot set
	 * @param number
	 * @return whether the error number was updated
	 */
	public boolean setErrorNumberIfNotSet(int number) {
		boolean updated = m_uiMessage.setCodeIfNotSet(number);
		m_uiMessageSetExplicit = m_uiMessageSetExplicit || updated;
		return updated;
	}
	
	/**
	 * returns the error number set by setErrorNumber, if not set, UNKNWON; -1 */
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
		// Locking the stream keeps the cause's trace and this trace together when other threads
		// write to it.
		synchronized (stream) {
			if (m_cause == null) {
				stream.println("Begin of complicated error:");
				super.printStackTrace(stream);
			}
			else
			{
				// The cause is printed before this exception, the reverse of the JDK's "Caused by"
				// order. With no cause, a header line stands in its place.
				m_cause.printStackTrace(stream);
				stream.println(this);
				for (StackTraceElement element : getStackTrace()) {
					stream.println("\tat " + element);
				}
			}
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
		printMessageStackTrace(print, true);
	}
	
	/**
	 * printMessageStackTrace
	 * Prints this throwable and its backtrace to the specified print stream.
	 * @param print PrintStream
	 * @param includingStack - whether to include stacktrace or only the message
	 */
	public void printMessageStackTrace(PrintStream print, boolean includingStack) {
		PrintWriter writer = new PrintWriter(print);
		// The PrintWriter buffers over the stream. The callee flushes on every path, so without
		// those flushes nothing would reach print.
		printMessageStackTrace(writer, includingStack);
	}
	
	/**
	 * printMessageStackTrace
	 * Prints this throwable and its backtrace to the specified print writer.
	 * @param writer PrintWriter
	 */
	public void printMessageStackTrace(PrintWriter writer) {
		printMessageStackTrace(writer, true);
	}

	/**
	 * printMessageStackTrace
	 * Prints this throwable and its backtrace to the specified print writer.
	 * @param writer PrintWriter
	 * @param includingStack - whether to include stacktrace or only the message
	 */
	public void printMessageStackTrace(PrintWriter writer, boolean includingStack) {
		synchronized (writer) {
			String ROOT="root cause: ";
			if (m_cause == null) {
				writer.print(ROOT);
				if(includingStack)
				{
					super.printStackTrace(writer);
				}
				else
				{
					writer.println(getMessage());
				}
				writer.flush();
				return;
			}
			else {
				// The output has one "caused by: <message>" line per PssInternalException in the
				// chain, then "root cause: " and the innermost trace. For example: "caused by: A",
				// "caused by: B", "root cause: java.io.IOException...".
				writer.println("caused by: "+getMessage());
			}
			
			if  (m_cause instanceof PssInternalException) {
				PssInternalException th1=(PssInternalException)m_cause;
				th1.printMessageStackTrace(writer, includingStack);
				}
			else
			{
				writer.print(ROOT);
				// A cause that is not a PssInternalException always gets its full stack trace
				// here, even when includingStack is false.
				m_cause.printStackTrace(writer);
			}
			writer.flush();
		} 
	}

	/**
	 * set log data to be used for the logging in Logger, instead of
	 * the default resource.
	 */
	public void setLogData(String logResourceNumber, Object[] resourceParms) {
		// The flag is set even when the resource or parameters are null; ExceptionHandler then
		// logs with those values.
		m_logDataExists = true;
		m_logResource = logResourceNumber;
		m_logResourceParms = resourceParms;		
	}
	
	/**
	 * sometimes a log with resource and parameters are not enough, for example we have 2 variables, which are retrieved by a call, out of a function,
	 * and we want to log their value as place holder with some information related to them.
	 * In a resource of the log we cannot specify the location where such placeholder should go, because of Internationalization so use this method to
	 * add parameters to be added at the end of the logging.
	 * 
	 * Usage example:
	 * <BLOCK>
	 * try {
	 *     // calling a function that throws an exception
	 *     foo(1, 2);
	 * }
	 * catch (PssInternalException e) {
	 *     e.addLogAdditionalParameter(<object1>);
	 *     e.addLogAdditionalParameter(<object2>);
	 *     processError(e);
	 * }
	 * 
	 * // in a different place in the code,
	 * // log the additional parameters
	 * public static void processError(PssInternalException e) {
	 *       ...
	 *       Object[] additionalParms = e.getLogAdditionalParameters();
	 *       LOG(level, resourcNumber, additionalParms);
	 *       ...
	 * }
	 * </BLOCK>
	 * 
	 * @param o
	 */
	public void addLogAdditionalParameter(Object o) {
		if (m_logAdditionalParameters == null) {
			m_logAdditionalParameters = new Object[] { o };
		}
		else
		{
			Object[] temp = m_logAdditionalParameters;
			// The array grows by one on each call, e.g. a length of 2 becomes 3 with o at index 2.
			// A new array is made, so arrays returned earlier stay unchanged.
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
		// This is a plain substring search over the printed text. "Foo" also matches "FooBar" and
		// any message containing "Foo".
		if (stack.indexOf(className) != -1) {
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Set the parameters of the UiMessage
	 */
	public void setParameters(Parameters parameters) {
		m_uiMessage.setParameters(parameters);
	}

	/**
	 * 
	 * @return the stack trace of the messages of this exception and all its causes.
	 * @exception PssInternalException
	 */
	public String getMessageStackTrace() throws PssInternalException {
		DynamicBufferPrintStream print= new DynamicBufferPrintStream();
		printMessageStackTrace(print.getPrint());
		return print.getResultString();
	}

	/**
	 * return the message WITHOUT ITS CAUSE.
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		String result = null;
		// The UiMessage text is used only when it was set explicitly and its code is not -1.
		// Otherwise, or when getTextSafe() yields null, this falls back to the constructor
		// message. For example, PssInternalException(-1, "x") returns "x".
		if (m_uiMessageSetExplicit && m_uiMessage.getCode() != -1) {
			result = m_uiMessage.getTextSafe();
		}
		if (result == null) {
			result = super.getMessage();
		}
		return result;
	}
	
	/**
	 *  same as getMessage() but returns the default exception's message.
	 * @return
	 */
	public String getDebugMessage() {
		return super.getMessage();
	}

			
	//------------ static functions ------------------------------- 
	/**
	 * shortcut to the function of the same name, if e has PssInternalException exception type, else dummy.
	 * @param e
	 * @param number
	 */
	public static boolean setErrorNumberIfNotSet(Throwable e, int number) {
		if (e instanceof PssInternalException) {
			PssInternalException pssInternalException = (PssInternalException)e;
			return pssInternalException.setErrorNumberIfNotSet(number);
		}
		return false;
	}

	/**
	 * getting message stack trace including the root cause if such exists
	 * root cause is returned starting with ROOT and existing line after have a start caused by: 
	 * each cause is a new line starting with caused by and than the message of the cause
	 * @param e
	 * @param includingStack
	 * @return
	 */
	public static String getMessageStackTrace(Throwable e, boolean includingStack) {
		try {
			DynamicBufferPrintStream out = new DynamicBufferPrintStream();
			printMessageStackTrace(e, out.getPrint(), includingStack);
			return out.getResultString();
		}
		catch (Exception e2) {
			// this shouldn't happen
			return e.getMessage();
		}
	}

	/**
	* Print the stack trace of the exception to the standard error stream.
	 * @param e Throwable - exception e.g. PssInternalException
	 */
	public static void printMessageStackTrace(Throwable e) {
		printMessageStackTrace(e, System.err);
	}	

	/**
	* Print the stack trace of the exception.
	 * @param e Throwable - exception e.g. PssInternalException
	 * @param out PrintStream - stream to print to
	 */
	public static void printMessageStackTrace(Throwable e, PrintStream out) {
		printMessageStackTrace(e, out, true);
	}

	/**
	 * print additional parameters retrieved by getLogAdditionalParameters of this class of an exception.
	 * e not an instance of this class does nothing.
	 * @param e
	 * @param out
	 */
	public static void printLogAdditionalData(Throwable e, PrintStream out) {
		if (e instanceof PssInternalException) {
			PssInternalException pssInternalException = (PssInternalException)e;
			pssInternalException.printLogAdditionalData(out);
		}
	}	

	/**
	 * print additional parameters of this object
	 * @param out
	 */
	public void printLogAdditionalData(PrintStream out) {
		if (m_logAdditionalParameters == null) {
			return;
		}
		for (Object object : m_logAdditionalParameters) {
			out.println(String.valueOf(object));			
		}
	}

	public static void printMessageStackTrace(Throwable e, PrintStream out, boolean includingStack) {
		if (e instanceof PssInternalException) {
			PssInternalException pssInternalException = (PssInternalException)e;
			pssInternalException.printMessageStackTrace(out, includingStack);
		}
		else {
			e.printStackTrace(out);
		}
	}	

	/**
	 * shortcut to obtain the UiMessage
	 * @param e
	 * @return
	 */
	public static UiMessage getError(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pssInternalException = (PssInternalException)e;
			return pssInternalException.getUiMessage();
		}
		return new UiMessage(e.getMessage());
	}
	
	/**
	 * shortcut to check if e param is an instance of PssInternalException and close gui is true
	 * 
	 * @param e Throwable
	 * @return boolean
	 */
	public static boolean getCloseGui(Throwable e)
	{
		if (e instanceof PssInternalException) {
			PssInternalException pssInternalException = (PssInternalException)e;
			return pssInternalException.getCloseGui();
		}
		return false;
	}
	
	/**
	 * Find the "first root cause" of the cause Throwable; that is, a non-PssException
	 * Throwable that isn't a cause for anything, or the last PssException
	 * that isn't a cause for anything.
	 * 
	 * @return
	 */
	public Throwable getFirstCause() {
		if (m_cause == null) {
			return this;
		}
		return getFirstCause(m_cause);
	}
	
	/**
	 * Find the "first root cause" of the cause Throwable; that is, a non-PssException
	 * Throwable that isn't a cause for anything, or the last PssException
	 * that isn't a cause for anything.
	 * 
	 * @param e
	 * @return
	 */
	public static Throwable getFirstCause(Throwable e) {
		// The walk follows only PssInternalException causes. Other throwables, including
		// PssInternalRuntimeException, are returned as they are. For example, A -> B ->
		// IOException gives IOException, and A -> B with no cause gives B.
		if (e instanceof PssInternalException) {
			PssInternalException pssInternalException = (PssInternalException)e;
			return pssInternalException.getFirstCause();
		}
		return e;
	}

	
	/**
	 * returns all the internal data as a HashMap.
	 * @return
	 */
	public HashMap<String, Object> getInternalAll() {
		return m_internalData;
	}
	
	/**
	 * returns the internal data in XML format
	 * @return
	 */
	public Element getInternalAllAsXml() throws PssInternalException {
		// Empty data yields null, so no "internal" element is added.
		if (m_internalData.size() == 0) {
			return null;
		}
		// every entry of the internal data is added as a parameter
		Parameters parameters = new Parameters();
		for (String name : m_internalData.keySet()) {
			Object value = m_internalData.get(name);
			if (value == null) {
				// Null values become the text "null". Entries come out in HashMap iteration order,
				// which is unspecified.
				value = "null";
			}
			parameters.setParameter(name, value.toString());
		}
		return parameters.toXml(PssInternalException.INTERNAL,XmlSyntax.PARAMETERS);
	}

	/**
	 * get an internal data by its name
	 * @param name
	 * @return
	 */
	public static Object getInternalData(Throwable e, String name) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.getInternalData(name);
		}
		else if (e instanceof PssInternalRuntimeException) {
			PssInternalRuntimeException pe = (PssInternalRuntimeException)e;
			return pe.getInternalData(name);
		}
		return null;
	}

	/**
	 * get the additional log parameters of the exception
	 * @param e
	 * @return
	 */
	public static Object[] getAdditionalLogParameters(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.getLogAdditionalParameters();
		}
		else if (e instanceof PssInternalRuntimeException) {
			PssInternalRuntimeException pe = (PssInternalRuntimeException)e;
			return pe.getLogAdditionalParameters();
		}
		return null;
	}

	public void setNotifyIcon(NotifyRequestIcon icon) {
		m_icon = icon;
	}

	public NotifyRequestIcon getNotifyIcon() {
		return m_icon;
	}

	public static NotifyRequestIcon getNotifyIconGeneral(Throwable e) {
		if (e instanceof PssInternalException) {
			return ((PssInternalException)e).getNotifyIcon();
		}
		return NotifyRequestIcon.WARNING;
	}
}
