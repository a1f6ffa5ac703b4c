/*
 * Checked exception that carries an integer status code along with its message and cause, plus a
 * static table that turns each code into a short description. The table is built once in the
 * static initializer, before any instance exists, and both getExceptionStatusDescription and
 * toString read it. Every constructor ends in the (message, status, cause) one. The resource-id
 * forms first turn the id and parameters into text through the shared logger's message
 * translation.
 */
package com.sydalia.autodiscovery.client;

import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.shared.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * This Exception is used by the client code to report problems. These problems
 * can be:
 *  1. An internal Auto-Discovery server for the client session. 
 *   2. Parameter correctness. 
 *   3. Application's parameter correctness (like host credentials) issues.
 * An ADException is thrown by the client's code when any of the above
 * problems occur.
 */
public class ADException extends Exception
{
    /**
     * Status codes run from 1 to 19, and each has an entry in the description map. A code added
     * here needs a matching put in initErrorMessagesMap, or it has no description.
     */
    public static final int GENERAL_PROBLEM                = 1;
    public static final int COMMUNICATION_PROBLEM          = 2;
    public static final int LOGIN_PROBLEM                  = 3;
    public static final int TIMEOUT_PROBLEM                = 4;
    public static final int COPY_FILE_PROBLEM              = 5;
    public static final int CREATE_SESSION_PROBLEM         = 6;
	public static final int UNKNOWN_HOST_PROBLEM           = 7;
	public static final int REGISTRY_PROBLEM               = 8;
	public static final int RUN_COMMAND_PROBLEM            = 9;
	public static final int MISSING_SERVER_CREDENTIALS_PROBLEM   = 10;
	public static final int CREATE_DETECTOR_PROBLEM              = 11;
	public static final int DETECTOR_PROBLEM                     = 12;
	public static final int AD_NOT_STARTED_PROBLEM               = 13;
	public static final int UPDATE_TOPOLOGY_PROBLEM              = 14;
	public static final int LOCAL_DETECTOR_RESULT_PARSE_PROBLEM  = 15;
	public static final int CREATE_PARSER_PROBLEM                = 16;
	public static final int DISCOVER_SERVER_PROBLEM             = 17;
	public static final int CREATE_PROBE_PROCESSOR_PROBLEM             = 18;
	public static final int DB_PROBLEM             = 19;

		
    /**
     * This map is used to map between status code and error message.
     */
    private static Map<Integer, String> errorMessagesMap;    
    static
    {
        // Runs when the class loads, so the map is filled before any constructor or lookup can
        // read it.
        initErrorMessagesMap();
    }

    /** The Exception's status code */
    private int    				m_status = GENERAL_PROBLEM;

    /**
     * Delegates with a null cause, so getCause returns null and toString adds no cause line.
     */
    public ADException(String message, int statusType)
    {
        this (message, statusType, null);
    }

    public ADException(String message, int statusType, Throwable cause)
    {
    	super(message,cause);
    	// Every constructor reaches this one, so the GENERAL_PROBLEM field default is always
    	// overwritten. The value is not range-checked, so codes outside 1 to 19 are kept as given.
    	m_status = statusType;
    }
    
    public ADException(String resourceId, Object[] params, int statusType, Throwable cause)
    {
    	// The message is translated before the delegation, so the stored message is the translated
    	// text, not the resource id.
    	this(ADLogger.focalLogger.getMSGTranslation(resourceId, null, params), statusType, cause);
    }
    
    public ADException(String resourceId, Object[] params, int statusType)
    {
    	this(ADLogger.focalLogger.getMSGTranslation(resourceId, null, params), statusType);
    }
    
    /**
     * @return The session's exception status code 
     */
    public int getExceptionStatus()
    {
        return (m_status);
    }

    /**
     * @return Exception's status code description
     */
    public String getExceptionStatusDescription()
    {
        // Returns null for a status with no map entry, such as 0 or 20. toString substitutes
        // fallback text in that case, but this method does not.
        return errorMessagesMap.get(new Integer(m_status));
    }

    /**
     * Outputs the exception description, message and status in a readable format
     */
    public String toString()
    {
        // Example: status 4, message "x" and a cause whose message is "y" give "AD Exception.
        // Status: timeout problem", then "x" and "y" on their own lines.
        String returnedMsg = "AD Exception. Status: ";
        
        // Status message
        String statusMessage = (errorMessagesMap.get(new Integer(m_status)));
        if (statusMessage == null)
            statusMessage = "Undefined Session problem";
        returnedMsg += statusMessage;

        // Exception message and cause message
        returnedMsg += "\n" + getMessage();
        
        Throwable throwable = getCause();
        if (throwable != null)
        {
	        // A cause whose message is null appends the text "null" on its own line, because of
	        // string concatenation.
	        returnedMsg += "\n" + throwable.getMessage();
        }

        return returnedMsg;
    }
    
    /**
     * Creates descriptions map from status types 
     */
    private static void initErrorMessagesMap()
    {
        // Builds a fresh map. Its only call is from the static initializer.
        errorMessagesMap = new HashMap<Integer, String>();

        errorMessagesMap.put(new Integer(GENERAL_PROBLEM)              , "General problem");
        errorMessagesMap.put(new Integer(COMMUNICATION_PROBLEM)        , "Communication problem");
        errorMessagesMap.put(new Integer(LOGIN_PROBLEM)                , "Login problem");
        errorMessagesMap.put(new Integer(TIMEOUT_PROBLEM)              , "timeout problem");
        errorMessagesMap.put(new Integer(COPY_FILE_PROBLEM)            , "Copy file problem");
        errorMessagesMap.put(new Integer(CREATE_SESSION_PROBLEM)       , "Create Session problem");
		errorMessagesMap.put(new Integer(UNKNOWN_HOST_PROBLEM)         , "Unknown host problem");
		errorMessagesMap.put(new Integer(REGISTRY_PROBLEM)             , "Registry problem");
		errorMessagesMap.put(new Integer(RUN_COMMAND_PROBLEM)          , "Running command problem");
		errorMessagesMap.put(new Integer(MISSING_SERVER_CREDENTIALS_PROBLEM) , "Missing server credentials problem");
		errorMessagesMap.put(new Integer(CREATE_DETECTOR_PROBLEM)            , "Create detector problem");
		errorMessagesMap.put(new Integer(DETECTOR_PROBLEM)                 , "Detector problem");
		errorMessagesMap.put(new Integer(AD_NOT_STARTED_PROBLEM)                 , "AutoDiscovery wasn't started problem");
		errorMessagesMap.put(new Integer(UPDATE_TOPOLOGY_PROBLEM)      , "update topology problem");		
		errorMessagesMap.put(new Integer(LOCAL_DETECTOR_RESULT_PARSE_PROBLEM)     , "Local detector result parse problem");	
		errorMessagesMap.put(new Integer(CREATE_PARSER_PROBLEM)     , "Create parser problem");
		errorMessagesMap.put(new Integer(DISCOVER_SERVER_PROBLEM)     , "Discover server problem");
		errorMessagesMap.put(new Integer(CREATE_PROBE_PROCESSOR_PROBLEM)     , "Create java probe processor problem");
		errorMessagesMap.put(new Integer(DB_PROBLEM)     , "database problem");
    }  
    
 
    /**
     * @return The stack trace string.
     */
    public String getStackTraceStr()
    {
    		return StringUtils.getStackTraceStr(this);
    }
    
    static final long serialVersionUID = 43L;
}
