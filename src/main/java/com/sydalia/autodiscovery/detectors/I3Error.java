package com.sydalia.autodiscovery.detectors;

import com.sydalia.autodiscovery.client.ADException;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a data container class used to represent I3 errors. Each I3 error has a code, a description,
 * parameters and an exception associated with it.
 */
public class I3Error {

	//the code of the error
	private String m_errorCode;
	//the correspondent (hardcoded) message for that error.
	private String m_description;
	//the parameters used for the error
	private Map<String, String>m_errorParams; 
	//exception (if any) that caused this error and which led to its creation
	private ADException m_exception;
	
	/**
	 * Constructor used to create I3 error objects.
	 *
	 * @param errorCode the error code
	 * @param description the correspondent message for that error
	 * @param params the parameters used for the error message
	 */
	
	public I3Error(String errorCode, String description, Map<String, String> params){
		
		// Creates an error with no causing exception.
		this(errorCode, description, params, null);
		
	}
	
	/**
	 * Constructor used to create I3 error objects.
	 * 
	 * @param errorCode the error code
	 * @param description the description of the error
	 * @param params the parameters used for the error message
	 * @param exception the exception (if any) that caused this error to be generated
	 */
	
	public I3Error(String errorCode, String description, Map<String, String> params, ADException exception){
		
		m_errorCode = errorCode;
		m_description = description;
		// The params map is kept by reference, not copied, so addErrorParam writes into the
		// caller's map.
		m_errorParams = params;
		m_exception = exception;
		
	}
	
	/**
	 * Returns the code associated with this error.
	 * 
	 * @return the errror code as a string
	 */
	
	public String getErrorCode (){
		return m_errorCode;
	}
	
	/**
	 * Returns the description that was given for this error.
	 * 
	 * @return the description of the error.
	 * 
	 */
	
	public String getDescription (){
		return m_description;
	}
	
	/**
	 * Returns the parameters used to format the error message.
	 * 
	 * @return the parameters used to format the error message.
	 */
	
	public Map<String, String> getErrorParams() {
		return m_errorParams;
	}
	
	/**
	 * Returns the exception object that caused this error to be generated.
	 * 
	 * @return the exception object.
	 */
	
	public ADException getException (){
		return m_exception;
	}
	
	/**
	 * Adds the specified param/value pair to the error params that are 
	 * used to format the error message.
	 * 
	 * @param paramName the param name
	 * @param paramValue the param value
	 */
	
	public void addErrorParam(String paramName, String paramValue) {
		// The map is created on first use when the error was built with null params. Until then
		// getErrorParams returns null.
		if(m_errorParams == null) {
			m_errorParams = new HashMap<String, String>();
		}
		m_errorParams.put(paramName, paramValue);
	}
	
	/**
	 * Returns a string representation of the error.
	 */
	public String toString() {
		// Params are not included. The exception message is appended only when an exception is
		// present.
		String rc = "Error code:" + m_errorCode +
						" Description:" + m_description;				
		if(m_exception!= null) {
			rc += (" exception:" + m_exception.getMessage());
		}
		return rc;
	}
	

}
