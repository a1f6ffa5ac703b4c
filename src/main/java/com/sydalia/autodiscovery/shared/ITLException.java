package com.sydalia.autodiscovery.shared;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;
import com.sydalia.shared.exception.PssInternalException;

/**
 * Exception that carries a numeric status code (the constants below, 1 to 18) along with its
 * message. The code is also stored as internal data under AD_STATUS_TYPE, so it can be read
 * without casting to this class.
 */
public class ITLException extends PssInternalException {

	/**
	 * Indicates a general problem
	 */
	public final static int GENERAL_PROBLEM = 1;
	/**
	 * Indicates a communication problem
	 */
	public final static int COMMUNICATION_PROBLEM = 2;

	/**
	 * Indicates a login problem
	 */
	public final static int LOGIN_PROBLEM = 3;

	/**
	 * Indicates a timeout problem
	 */
	public final static int TIMEOUT_PROBLEM = 4;

	/**
	 * Indicates a problem while trying to inject file to a remote host
	 */
	public final static int COPY_FILE_PROBLEM = 5;

	/**
	 * Indicates a problem while trying to create a session
	 */
	public final static int CREATE_SESSION_PROBLEM = 6;

	/**
	 * Indicates an unknown host problem
	 */
	public final static int UNKNOWN_HOST_PROBLEM = 7;

	/**
	 * Indicates a problem while trying to set the synchronize prompt in the
	 * session
	 */
	public final static int SYNC_PROMPT_PROBLEM = 8;

	public final static int CREATE_INJECTOR_PROBLEM = 9;

	public final static int INJECT_FILE_PROBLEM = 10;

	public final static int CREATE_DIR_PROBLEM = 11;

	public final static int CHANGE_PERMISSIONS_PROBLEM = 12;

	public final static int ENCODE_DECODE_PROBLEM = 13;

	public final static int SET_SECONDARY_PROMPT_PROBLEM = 14;

	public final static int SECONDARY_PROMPTS_MISSING = 15;

	public final static int INVALID_SECONDARY_PROMPT = 16;

	public final static int FILE_NOT_EXISTS = 17;

	public final static int SCP_NOT_SUPPORTED_ON_OSF1 = 18;

	public static final String AD_STATUS_TYPE = "ad-status-type";

	static final long serialVersionUID = 42L;

	/**
	 * Every constructor overwrites this default with the status it is given.
	 */
	private int m_status = GENERAL_PROBLEM; // default status

	/**
	 * resourceID is translated through the shared logger, and the translated text becomes the
	 * message. The id itself is not kept.
	 */
	public ITLException(String resourceID, Object[] resourceArgs, int exceptionStatus, Throwable e)
	{	
		// translating the resource into the exception message
		this(ADLogger.sharedlogger.getMSGTranslation(
				resourceID, null ,resourceArgs), exceptionStatus, e);
	}

	public ITLException(String resourceID, Object[] resourceArgs, int exceptionStatus)
	{	
		// translating the resource into the exception message
		this(ADLogger.sharedlogger.getMSGTranslation(
				resourceID, null,resourceArgs), exceptionStatus);
	}

	/**
	 * Creating a new Exception with a given reason and exception status.
	 * 
	 * @param s
	 *            the message of why this Exception is thrown.
	 * @param exceptionStatus
	 *            the type of this exception.
	 */
	public ITLException(String s, int exceptionStatus)
	{
		this(s, exceptionStatus, null);
	}

	/**
	 * Creating a new Exception with a given reason and exception status and the
	 * original cause.
	 * 
	 * @param s
	 *            the message of why this Exception is thrown.
	 * @param exceptionStatus
	 *            the type of this exception.
	 * @param cause
	 *            the original cause which caused the exception.
	 */
	public ITLException(String s, int exceptionStatus, Throwable cause)
	{
		// super must run first. The status is then stored in the field and in the internal data,
		// and both always hold the same value.
		super(s, cause);

		// Setting the exception status
		m_status = exceptionStatus;
		
		// putting our exceptionStatus as a data field
		setInternalData(AD_STATUS_TYPE,m_status);
	}

	/**
	 * Returning the status of this exceptions
	 * 
	 * @return the exception status
	 */
	public int getExceptionStatus()
	{
		return m_status;
	}
	
	
	public String toString()
	{
		// Example for status 3 with a cause: "<class name>. Status code:3 Status msg:Login
		// problem\n<message>\n<cause message>". getClass() means subclasses print their own name.
		String returnedMsg =  getClass().getName() +  ". Status code:" + m_status + " Status msg:";
		
		switch ( m_status )
		{

		case GENERAL_PROBLEM:
			returnedMsg += "General problem";
			break;
		case COMMUNICATION_PROBLEM:
			returnedMsg += "Communication problem";
			break;
		case LOGIN_PROBLEM:
			returnedMsg += "Login problem";
			break;
		case TIMEOUT_PROBLEM:
			returnedMsg += "timeout problem";
			break;

		/**
		 * Indicates a problem while trying to inject file to a remote host
		 */
		case COPY_FILE_PROBLEM:
			returnedMsg += "Copy file problem";
			break;

		/**
		 * Indicates a problem while trying to create a session
		 */
		case CREATE_SESSION_PROBLEM:
			returnedMsg += "Create Session problem";
			break;

		/**
		 * Indicates an unknown host problem
		 */
		case UNKNOWN_HOST_PROBLEM:
			returnedMsg += "Unknown host problem";
			break;

		/**
		 * Indicates a problem while trying to set the synchronize prompt in the
		 * session
		 */
		case SYNC_PROMPT_PROBLEM:
			returnedMsg += "Sync prompt problem";
			break;

		case CREATE_INJECTOR_PROBLEM:
			returnedMsg += "create file injector problem";
			break;

		case INJECT_FILE_PROBLEM:
			returnedMsg += "inject file problem";
			break;

		case CREATE_DIR_PROBLEM:
			returnedMsg += "create directory problem";
			break;

		case CHANGE_PERMISSIONS_PROBLEM:
			returnedMsg += "change permissions problem";
			break;

		case ENCODE_DECODE_PROBLEM:
			returnedMsg += "encode-decode problem";
			break;

		case SET_SECONDARY_PROMPT_PROBLEM:
			returnedMsg += "set secondary prompt problem";
			break;

		case SECONDARY_PROMPTS_MISSING:
			returnedMsg += "secondary prompt missing problem";
			break;

		case INVALID_SECONDARY_PROMPT:
			returnedMsg += "invalid secondary prompt problem";
			break;
		
		case FILE_NOT_EXISTS:
			returnedMsg += "file does not exists problem";
			break;
				
		case SCP_NOT_SUPPORTED_ON_OSF1:
			returnedMsg += "scp not supported on osf1 problem";
			break;
			
		// Any status outside 1 to 18 ends up here. A new constant needs its own case, or it prints
		// this text.
		default:
			returnedMsg += "Undefine Session problem";
			break;
		}
		
		returnedMsg += "\n" + getMessage();
		
		Throwable throwable = getCause();
		
		if( throwable != null )
		{
			// Only the cause's message is appended, not its stack trace. Without a cause there is
			// no third line.
			returnedMsg += "\n" + throwable.getMessage();
		}
		
		return returnedMsg;
	}
	
	public String getStackTraceStr()
	{
		return StringUtils.getStackTraceStr(this);
	}
}
