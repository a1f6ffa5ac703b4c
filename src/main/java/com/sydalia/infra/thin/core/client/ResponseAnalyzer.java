/*
 * Applies optional values from a server response. When the named parameter is present, its value
 * is written to a file in the instance's var folder under the client folder, and that value is
 * returned. Otherwise the caller's current value is returned and no file is written. The Boolean
 * and Integer variants convert to text before calling update and back afterwards.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

public class ResponseAnalyzer {
	
	private Parameters m_parameters;
	
	private String m_folder;
	
	private String m_instance;
	
	public ResponseAnalyzer(Parameters parameters, String folder, String instance){
		m_parameters = parameters;
		m_folder = folder;
		m_instance = instance;
	}
		
	public String update(String currentValue, String parameterName, String fileName) throws PssInternalException {
		String value = m_parameters.getParameterValue(parameterName,false);
		// Without a value the file is left untouched, and currentValue, which may be null, is
		// passed back unchanged.
		if (value == null){
			return currentValue;
		}
		String path = m_folder+"/"+ThinConsts.getVarFolder(m_instance)+fileName;
		new EnhancedFile(path).createWithData(value);
		return value;
	}

	public Boolean updateBoolean(Boolean currentValue, String parameterName, String fileName) throws PssInternalException {
		String value = null;
		if (currentValue != null){
			value = currentValue.toString();
		}
		String result = update(value, parameterName, fileName);
		if (result == null){
			return null;
		}
		// Any text other than "true", ignoring case, becomes false.
		return new Boolean(result);
	}

	public Integer updateInteger(Integer currentValue, String parameterName, String fileName) throws PssInternalException {
		String value = null;
		if (currentValue != null){
			value = currentValue.toString();
		}
		String result = update(value, parameterName, fileName);
		if (result == null){
			return null;
		}
		// A value that is not numeric throws NumberFormatException, and by then the file has
		// already been written.
		return new Integer(result);
	}

	
}
