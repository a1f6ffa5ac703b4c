/*
 * A checked exception that carries a UI message (error number and text), logging instructions, a
 * notify icon, a close-GUI flag and a map of internal data. ExceptionHandler reads these to decide
 * whether and how to log and what error XML to return. Its own cause is kept in m_cause instead of
 * the Throwable cause, and getCause and the print methods follow that field. When it wraps another
 * PssInternalException or PssInternalRuntimeException, the constructor copies that exception's
 * settings, so a wrapper behaves like the exception it wraps.
 */
package com.sydalia.shared.util.exception;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.requests.progress.user.notify.NotifyRequestIcon;
import com.sydalia.shared.util.streams.DynamicBufferPrintStream;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

public class PssInternalException extends Exception {

    /**
     * Wrapped exception. The superclass cause is never set, so getCause is overridden to return
     * this field.
     */
    private Throwable m_cause=null;
    private UiMessage m_uiMessage;
    protected boolean m_doLog = true;
    private boolean m_logDataExists = false;
    private String m_logResource = "-1";
    private Object [] m_logResourceParms = null;
    private Object [] m_logAdditionalParameters = null;
    /**
     * getMessage uses the UI message text only once this is true and the code is not -1. It is set
     * by the int, UiMessage and setter paths but not when data is copied from a wrapped exception.
     */
    protected boolean m_uiMessageSetExplicit = false;
    protected boolean m_closeGui = false;
    private NotifyRequestIcon m_icon = NotifyRequestIcon.WARNING;
    /**
     * When data is copied from another PssInternalException this becomes the same map instance, so
     * entries added to either are visible through both.
     */
    private HashMap<String, Object> m_internalData = new HashMap<String, Object>();
    // 
	// Constructors:
	//
	public PssInternalException(Throwable exception, String msg) {
		super(msg);
		m_cause = exception;
		m_uiMessage = new UiMessage(msg);
        checkCopyData( exception);
    }

    public PssInternalException(String msg, Throwable exception) {
        this(exception, msg);
    }
	
	/**
	 * Marks the UI message as explicit even for -1. getMessage still falls back to msg while the
	 * code stays -1.
	 */
	public PssInternalException(int errorNumber, String msg) {
		super(msg);
		m_cause = null;
		m_uiMessage = new UiMessage(errorNumber, msg);
		m_uiMessageSetExplicit = true;
	}

	public PssInternalException() {
		this(-1,null);
	}
	
	public PssInternalException(String msg) {
		this(-1, msg);
	}
	
	public PssInternalException(int errNumber) {
		this(errNumber, null);
	}
	
	/**
	 * A null exception throws NullPointerException here because getMessage is called on it.
	 */
	public PssInternalException(Throwable exception) {
		this( exception, exception.getMessage());
	}
	
	/**
	 * Passes a null message, so getDebugMessage returns null. getMessage also gives null unless an
	 * error number is set afterwards.
	 */
	public PssInternalException(PssInternalException e) {
		this(e, null);
	}
	
	/**
	 * super is called before the null check, so a null message throws NullPointerException from
	 * getDefaultText before checkUiMessage can run.
	 */
	public PssInternalException (UiMessage message) {
		super(message.getDefaultText());
		checkUiMessage(message);
		m_uiMessage = message;
		m_uiMessageSetExplicit = true;
	}
		
	//
	// Methods:
	//
	
	private void checkUiMessage(UiMessage message) {
		if (message == null) 
			throw new NullPointerException();
	}

    public void setPerformLog(boolean perform) {
        m_doLog = perform;
    }

    public void setUiMessage(UiMessage message) {
    	checkUiMessage(message);
		m_uiMessage = message;
		m_uiMessageSetExplicit = true;
	}
    
	public void setParameter(String name, String value){
		m_uiMessage.setParameterSafe(name, value);		
	}

	public void setParameter(String name, Code code){
		m_uiMessage.setParameterSafe(name, code);		
	}

	public void setParameter(String name, int value){
		m_uiMessage.setParameterSafe(name, value);		
	}

	public void setParameter(String name, long value){
		m_uiMessage.setParameterSafe(name, value);		
	}

	public void setCloseGui(boolean close){
		m_closeGui = close;		
	}
	
	public boolean getCloseGui() {
		return m_closeGui;
	}
	
	public UiMessage getUiMessage() {
		return m_uiMessage;
	}

	/**
	 * A null argument or one of any other type matches neither branch, so the fields keep the
	 * values set by the constructor.
	 */
	private void checkCopyData(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			copyData(pe);
		} else	if (e instanceof PssInternalRuntimeException) {
			PssInternalRuntimeException pe = (PssInternalRuntimeException)e;
			copyData(pe);
		}
	}

	/**
	 * Reads the runtime variant through its getters. If the UI message is null, deepClone throws,
	 * the catch stores null, and checkUiMessage then throws NullPointerException.
	 */
	private void copyData(PssInternalRuntimeException other) {
		m_closeGui = other.getCloseGui();
		m_doLog = other.logError();
        m_logDataExists  = other.logDataExists();
        m_logResource = other.getLogResource();
        m_logResourceParms = other.getLogResourceParms();
        m_logAdditionalParameters = other.getLogAdditionalParameters();
		m_internalData = other.getInternalAll();
		m_icon = other.getNotifyIcon();
        // If deep cloning fails, the wrapper falls back to sharing the same UiMessage instance, so
        // parameter changes on one then show on both.
        try {
        	m_uiMessage = other.getUiMessage().deepClone();
        } catch (Exception exception) {
        	m_uiMessage = other.getUiMessage();
        }
        checkUiMessage(m_uiMessage);
	}

	private void copyData(PssInternalException other) {
		m_closeGui = other.getCloseGui();
		// The constructor already stored the same object in m_cause. This assignment repeats it
		// for the copy path.
		m_cause = other;
		m_doLog = other.m_doLog;
        m_logDataExists  = other.m_logDataExists;
        m_logResource = other.m_logResource;
        m_logResourceParms = other.m_logResourceParms;
        m_logAdditionalParameters = other.m_logAdditionalParameters;
		m_internalData = other.m_internalData;
		m_icon = other.m_icon;
        try {
			m_uiMessage = other.m_uiMessage.deepClone();
		} catch (Exception e) {
			m_uiMessage = other.m_uiMessage;
		}
	}
    
	public void setInternalData(String name, Object value) {
		m_internalData.put(name, value);
	}

	public Object getInternalData(String name) {
		return m_internalData.get(name);
	}
	

    public void setErrorNumber(int number) {
        m_uiMessage.setCode(number);
        m_uiMessageSetExplicit = true;
    }
    
    /**
     * The explicit flag only turns on when the code was actually updated, and an existing explicit
     * setting is never cleared.
     */
    public boolean setErrorNumberIfNotSet(int number) {
    	boolean updated = m_uiMessage.setCodeIfNotSet(number);
        m_uiMessageSetExplicit = m_uiMessageSetExplicit || updated;
        return updated;
    }
    
    public int getErrorNumber() {
        return m_uiMessage.getCode();
    }

    @Override
	public Throwable getCause() {
        return m_cause;
    }
    
	public boolean logError() {
		return m_doLog;
	}

    @Override
	public void printStackTrace() {
		printStackTrace(System.err);
	}

    /**
     * The stream is locked so concurrent printers do not interleave lines. With a cause, the
     * cause's trace comes first, then this exception's own toString and frames, without the usual
     * "Caused by" section.
     */
    @Override
	public void printStackTrace (PrintStream stream) {
        synchronized (stream) {
            if(m_cause==null) {
                stream.println("Begin of complicated error:");
                super.printStackTrace(stream);
            }
            else {
                m_cause.printStackTrace(stream);
                stream.println(this);
                for (StackTraceElement element : getStackTrace())
                    stream.println("\tat " + element);
            }
        }
    }

    public void printMessageStackTrace() {
        printMessageStackTrace(System.err);
    }

	public void printMessageStackTrace(PrintStream print) {
		printMessageStackTrace(print, true);
    }

	/**
	 * A new PrintWriter wraps the stream on each call. The flushes in the static printer push its
	 * buffered text into the stream.
	 */
	public void printMessageStackTrace(PrintStream print, boolean including_stack) {
        PrintWriter writer = new PrintWriter(print);
        printMessageStackTrace(writer, including_stack);
    }
	
	public void printMessageStackTrace(PrintWriter writer) {
		printMessageStackTrace(writer, true);
	}
	
	public void printMessageStackTrace(PrintWriter writer, boolean including_stack) {
		printMessageStackTrace(this, writer, including_stack);
    }

	/**
	 * Recurses down the cause chain, printing "caused by: " and the message for each level that
	 * has a cause. Only the innermost exception gets "root cause: " followed by either its full
	 * stack or just its message. For example, wrapping IOException("disk") in a
	 * PssInternalException with message "save failed" prints "caused by: save failed" and then
	 * "root cause: " with the IOException trace.
	 */
	public static void printMessageStackTrace(Throwable e, PrintWriter writer, boolean including_stack) {
		Throwable cause = getCausePssOrGeneral(e);
		synchronized(writer) {
			String ROOT = "root cause: ";
            if(cause==null) {
				writer.print(ROOT);
				if (including_stack)
					e.printStackTrace(writer);
				else
					writer.println(e.getMessage());
                writer.flush();
            } else {
            	writer.println("caused by: "+e.getMessage());
                printMessageStackTrace(cause, writer, including_stack);
                writer.flush();
            }
        }
    }

	/**
	 * A PssInternalException is followed through m_cause and any other Throwable through getCause.
	 * Direct self-references become null, which ends the recursion.
	 */
	private static Throwable getCausePssOrGeneral(Throwable e) {
		Throwable cause;
		if (e instanceof PssInternalException) {
			PssInternalException pss = (PssInternalException)e;
			cause = pss.m_cause;
		} else 
			cause = e.getCause();
		if (cause == e)
			cause=null;
		return cause;
	}

	/**
	 * Once set, ExceptionHandler logs with this resource and these parameters instead of its
	 * generic resource and the message.
	 */
	public void setLogData(String logResourceNumber, Object [] resourceParms ) {
        m_logDataExists = true;
        m_logResource = logResourceNumber;
        m_logResourceParms  = resourceParms;
    }

    /**
     * Grows the array by one slot per call, copying existing entries, so parameters keep their
     * insertion order.
     */
    public void addLogAdditionalParameter(Object o) {
        if (m_logAdditionalParameters!=null) {
            Object [] temp = m_logAdditionalParameters;
            m_logAdditionalParameters = new Object[temp.length + 1];
            for (int parameter=0;parameter<temp.length;parameter++) {
                m_logAdditionalParameters[parameter] = temp[parameter];
            }
            m_logAdditionalParameters[temp.length] = o;
        }
        else {
            m_logAdditionalParameters = new Object[]{o};
        }
    }
    
    public Object[] getLogAdditionalParameters()
    {
        return m_logAdditionalParameters;
    }
    
    public boolean logDataExists() {
        return m_logDataExists;
    }

    public String getLogResource() {
        return m_logResource;
    }

    public Object[] getLogResourceParms() {
        return m_logResourceParms;
    }

	/**
	 * Searches the printed message stack as plain text. Only the root cause's stack frames appear
	 * in it, together with each level's message, so a substring match anywhere counts.
	 */
	public boolean stackContainsClass(String className) throws PssInternalException {
		DynamicBufferPrintStream print = new DynamicBufferPrintStream();
		printMessageStackTrace(print.getPrint());
		String stack = print.getResultString();
		if (stack.indexOf(className) != -1) {
			return true;
		}
		return false;
	}

	public void setParameters(Parameters parameters) {
		m_uiMessage.setParameters(parameters);
	}

	public String getMessageStackTrace() throws PssInternalException {
		DynamicBufferPrintStream print = new DynamicBufferPrintStream();
		printMessageStackTrace(print.getPrint());
		return print.getResultString();
	}

	/**
	 * For example, new PssInternalException(42, "x") returns the UI message text, falling back to
	 * "x" if that text is null. new PssInternalException("x") has code -1 and returns "x".
	 */
	public String getMessage() {
		String result = null;
		if (m_uiMessageSetExplicit && m_uiMessage.getCode() != -1) {
			result = m_uiMessage.getTextSafe();
		}
		if (result == null) {
			result = super.getMessage();
		}
		return result;
	}

	/**
	 * Always returns the raw message given to the constructor, bypassing the UI message text.
	 */
	public String getDebugMessage() {
		return	super.getMessage();
	}
	
	public static boolean setErrorNumberIfNotSet(Throwable e, int number) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.setErrorNumberIfNotSet(number);
		}
		return false;
	}

	/**
	 * If printing fails, only the exception's own message is returned.
	 */
	public static String getMessageStackTrace(Throwable e, boolean including_stack) {
		try {
			DynamicBufferPrintStream out = new DynamicBufferPrintStream();
	        printMessageStackTrace(e, out.getPrint(), including_stack);
	        return out.getResultString();
		} catch (Exception ex) {
			return e.getMessage();
		}
    }
    public static void printMessageStackTrace(Throwable e) {
        printMessageStackTrace(e, System.err);
    }
    public static void printMessageStackTrace(Throwable e, PrintStream out) {
        printMessageStackTrace(e, out, true);
    }
    public static void printLogAdditionalData(Throwable e, PrintStream out) {
        if (e instanceof PssInternalException) {
            PssInternalException pe = (PssInternalException) e;
            pe.printLogAdditionalData(out);
        }
    }
    public void printLogAdditionalData(PrintStream out) {
        if (this.m_logAdditionalParameters==null)
            return;
        for (Object object : m_logAdditionalParameters) {
            out.println(object.toString());
        }
    }
    /**
     * A Throwable of any other type always prints its full standard stack trace, whatever
     * including_stack is.
     */
    public static void printMessageStackTrace(Throwable e, PrintStream out, boolean including_stack) {
        if (e instanceof PssInternalException) {
            PssInternalException pe = (PssInternalException) e;
            pe.printMessageStackTrace(out, including_stack);
        } else {
            e.printStackTrace(out);
        }
    }

	/**
	 * A Throwable of any other type gets a new UiMessage built from its message text on each call.
	 */
	public static UiMessage getError(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pssException = (PssInternalException)e;
			return pssException.getUiMessage();
		}
		return new UiMessage(e.getMessage());
	}

	public static boolean getCloseGui(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.getCloseGui();
		}
		return false;
}
	/**
	 * Follows m_cause through nested Pss exceptions and stops at the first non-Pss cause, which is
	 * returned without following its own getCause. With no cause, this exception itself is
	 * returned.
	 */
	public Throwable getFirstCause() {
		if (m_cause == null) {
			return this;
		}
		return getFirstCause(m_cause);
	}
	public static Throwable getFirstCause(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.getFirstCause();
		}
		return e;
}
	
	public HashMap<String, Object> getInternalAll() {
		return m_internalData;
	}

	/**
	 * Covers both the checked and runtime variants. Any other Throwable yields null.
	 */
	public static Object getInternalData(Throwable e, String name) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.getInternalData(name);
		} else if (e instanceof PssInternalRuntimeException) {
			PssInternalRuntimeException pe = (PssInternalRuntimeException)e;
			return pe.getInternalData(name);
		}
		return null;
	}
	
	public static Object [] getAdditionalLogParameters(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.getLogAdditionalParameters();
		} else if (e instanceof PssInternalRuntimeException) {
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
	
	/**
	 * Any other Throwable gets WARNING, which is the same default a new PssInternalException
	 * starts with.
	 */
	public static NotifyRequestIcon getNotifyIconGeneral(Throwable e) {
		if (e instanceof PssInternalException) {
			PssInternalException pe = (PssInternalException)e;
			return pe.getNotifyIcon();
		}
		return NotifyRequestIcon.WARNING;
	}
}
