package com.sydalia.infra.setup.core.parameter;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * This class implements a parameter class that was extended with methods for
 * parameter validation during the installation process.
 */
public class SetupParameters extends Parameters {
	
	/**
	 * The clear and encrypted names of a password parameter differ only in this suffix, e.g.
	 * "db-clear-password" and "db-encrypted-password". The methods below rely on swapping one for
	 * the other.
	 */
	public static final String CLEAR = "-clear-password";
	public static final String ENCRYPTED = "-encrypted-password";
	public static final String NEED_TO_FILL = "--- this field should be updated by the user ---";

/**
 * Constructs a parameter item set object.
 */
	public SetupParameters() {
		super ();
	}
	
/**
 * Constructs the parameters from the supplied request element.
 * @param request org.jdom.Element
 * @param getChildOnly boolean
 * @exception PssInternalException.
 */
	public SetupParameters(Element request, boolean getChildOnly) throws PssInternalException {
		super (request, getChildOnly);
	}
	
/**
 * Constructs the parameters from the supplied request element.
 * @param request org.jdom.Element
 * @exception PssInternalException.
 */
	public SetupParameters(Element request) throws PssInternalException {
		super (request);
	}
	
/**
 * Reads the parameters from the supplied file.
 * @param filePath - the name of the file to read from
 * @throws PssInternalException 
 */
	public SetupParameters(String filePath) throws PssInternalException {
		super (filePath);
	}

/**
 * Return s list of parameters names that their name include the supplied infix.
 */
	public LinkedList<String> getParametersNamesWithInfix(String infix) {
		LinkedList<String> names = new LinkedList<String> ();
		// get parameters and iterate
		Iterator<String> parameters = getParameters().keySet().iterator();
		while (parameters.hasNext()) {
			String name = parameters.next();
			// check if name contains infix
			if (name.indexOf(infix) != -1) {
				names.add(name);
			}
		}
		return names;
	}

/**
 * This method verify that the value of the parameter is not null and its length > 0.
 * It is assumed that the parameter is mandatory (in other words, it must exists).
 */
	public void validateNotEmpty(String parameterName) throws PssInternalException {
		validateNotEmpty(parameterName, true);
	}

/**
 * This method verify that the value of the parameter is not null and its length > 0
 * when the parameter is exists.
 * The caller should supply if it is assumed that the parameter is mandatory
 * (in other words, it must exist and have a value) or not
 */
	public void validateNotEmpty(String parameterName, boolean mandatory) throws PssInternalException {
		String value = getParameterValue(parameterName, mandatory);
		if (new EnhancedString(value).isEmptyOrNull()) {
			InfraException setupException = new InfraException(null, "value must be supplied for parameter " + parameterName);
			setupException.setErrorNumber(17580);
			setupException.setParameter("parameter", parameterName);
			throw setupException;
		}
	}
	
	/**
	 * Validate that this parameter exist, if mandatory, and has a structure that fit the supplied complex names
	 * @param parameterName - supplied parameter name
	 * @param isMandatory - false indicated that is parameter is not mandatory
	 * @param attributesStructure - array of complex names separated by dot. note that the * can be used to indicate wildcard.
	 * @throws PssInternalException 
	 */
	public void validateComplex(String parameterName, boolean isMandatory, String... attributesStructure) throws PssInternalException {
		// A parameter that is present but not complex throws ClassCastException. A missing
		// optional parameter skips validation.
		ComplexParameter complexParameter = (ComplexParameter) getParameter(parameterName, isMandatory);
		if (complexParameter == null) {
			return;
		}
		complexParameter.validateStructure(attributesStructure);
	}
	
	public void validateInteger(String parameterName, boolean mandatory) throws PssInternalException {
		try {
			// The value is discarded; only the parse matters. A parse failure is reported as error
			// 17664.
			super.getParameterValueAsInteger(parameterName, mandatory).intValue();
		}
		catch (NumberFormatException e) {
			InfraException setupException = new InfraException(e, "not valid number");
			setupException.setErrorNumber(17664);
			setupException.setParameter("parameter", parameterName);
			throw setupException;
		} 
	}

	public void validatePort(String parameterName, boolean mandatory) throws PssInternalException {
		// A missing optional port passes. validateInteger runs first, so a non-numeric value is
		// reported as error 17664 before parseInt could throw a bare NumberFormatException.
		String value = getParameterValue(parameterName, mandatory);
		if (value == null) {
			return;
		}
		validateInteger(parameterName, mandatory);
		IpUtil.validatePort(Integer.parseInt(value));
	}
	
	public void validateLength(String parameterName, boolean mandatory, int length) throws PssInternalException {
		String value = super.getParameterValue(parameterName, mandatory);
		// The limit is inclusive: a value of exactly length characters passes, and a missing value
		// passes.
		if (value != null && value.length() > length) {
			// report exceeded length
			Parameters uiMessageParameters = new Parameters();
			uiMessageParameters.setParameter("parameter", parameterName);
			uiMessageParameters.setParameter("length", length);
			throw new InfraException(new UiMessage(17628, uiMessageParameters));
		}
	}
	
	public void validateEnglishAlphaNumeric(String parameterName, String additionalCharacters, boolean mandatory) throws PssInternalException {
		String value = super.getParameterValue(parameterName, mandatory);
		if (value != null && !new EnhancedString(value).isEnglishAlphaNumeric(additionalCharacters)) {
			// report bad character exists in value
			InfraException e = new InfraException(null, "invalid parameter");
			e.setParameter("parameter", parameterName);
			// The error number depends on whether extra characters were allowed, so that message
			// can list them.
			if (additionalCharacters == null) {
				e.setErrorNumber(17663);	
			}
			else {
				e.setErrorNumber(17666);
				e.setParameter("additional", additionalCharacters);
			}
			throw e;
		}
	}

	
/**
 * This method validates that the complex parameter value is contains the expected collection
 * @param parameterName - the name of an existing parameter. - this parameter may be complex
 * @param mandatory - whether the parameter must exist
 * @param allowedValues - the allowed values for the attribute
 * @param attributeName - the name of the attribute whose values are checked
 */
	public void validateCollection(String parameterName, boolean mandatory, Collection<String> allowedValues, String attributeName)
	throws PssInternalException {
		
		// An empty complex parameter passes even when mandatory is true.
		if (ComplexParameter.isEmpty(this, parameterName))
		{
			return;
		}
		ComplexParameter complexParameter = (ComplexParameter)super.getParameter(parameterName, mandatory);
		if (complexParameter.contains(allowedValues, attributeName))
		{
			return;
		}
		String values = new EnhancedSet<String>(allowedValues).toNiceString(" | ");
		// The allowed values are listed with " | " between them, e.g. "a | b".
		throw new InfraException(null, "parameter " + attributeName + " value should be one of " + values);
	}
	

/**
 * This method return s the value that s stored in the supplied parameter.
 * The parameter can be clear (the value can be any one) or encrypted (the value will be a value that s returned from encryption method).
 * The parameter can be any one of them. The clear parameter name ends with -clear-password
 * and thr encrypted parameter name ends with -encrypted-password.
 */
	public String getPasswordParameterValueAsEncrypted(String encryptedName, boolean mandatory) throws PssInternalException {
		// get parameters names
		String clearName = getClearParameterName(encryptedName);
		encryptedName = getEncryptedParameterName(encryptedName);
		
		// look for encrypted
		String value = super.getParameterValue(encryptedName, false);
		// A stored encrypted value wins over a clear one. A clear value is encrypted on each call
		// and never stored.
		if (value != null) {
			return value;
		}
		
		// look for clear password
		value = super.getParameterValue(clearName, false);
		if (value == null) {
			if (mandatory) {
				throw new InfraException(null, "one of " + encryptedName + " or " + clearName + " must be supplied");
			}
			return null;
		}
		
		// encrypt the clear value
		value = new I3Encrypt().encrypt(value);
		return value;
	}

	public String getPasswordParameterValueAsClear(String encryptedName, boolean mandatory) throws PssInternalException {
		// get parameters names
		String clearName = getClearParameterName(encryptedName);
		// Mirrors the encrypted lookup: the clear value wins, and an encrypted value is decrypted
		// on each call without being stored.
		encryptedName = getEncryptedParameterName(encryptedName);
		
		// look for clear
		String value = super.getParameterValue(clearName, false);
		if (value != null) {
			return value;
		}

		// look for encrypted
		value = super.getParameterValue(encryptedName, false);
		if (value == null) {
			if (mandatory) {
				throw new InfraException(null, "one of " + encryptedName + " or " + clearName + " must be supplied");
			}
			return null;
		}
		
		// decrypt the encrypted value
		value = new I3Encrypt().decrypt(value);
		return value;
	}


	/**
	 * Dispatches on the suffix appearing anywhere in the name, not only at its end. ENCRYPTED is
	 * tested first, so a name containing both suffixes is treated as encrypted.
	 */
	@Override
	public String getParameterValue(String name, boolean mandatory) throws PssInternalException {
		// check if name is in format of encrypted
		if (name.indexOf(ENCRYPTED) != -1) {
			// get value as encrypted from clear or encrypted parameter
			return getPasswordParameterValueAsEncrypted(name, mandatory);
		} 
		
		// check if name is in format of clear
		else if (name.indexOf(CLEAR) != -1) {
			// get value as clear from clear or encrypted parameter
			return getPasswordParameterValueAsClear(name, mandatory);
		}
		
		// otherwise get value as is
		else {
			return super.getParameterValue(name, mandatory);
		}
	}

	public String getParameterValueWithDefault(String name, Code defaultValue) throws PssInternalException {
		return getParameterValueWithDefault(name, defaultValue.getCode());
	}
	
	/**
	 * Only a missing value (null) is replaced by the default. Password names still resolve through
	 * either stored form.
	 */
	public String getParameterValueWithDefault(String name, String defaultValue) throws PssInternalException {
		String result = getParameterValue(name, false);
		if (result == null) {
			result = defaultValue;
		}
		return result;
	}
	
/**
 * This method return the clear parameter name that matches the supplied -encrypted-password parameter name.
 */
	public static String getClearParameterName(String encryptedParameterName) throws PssInternalException {
		// if parameter is not encrypted then return it as is
		if (encryptedParameterName.indexOf(ENCRYPTED) == -1 ) {
			return encryptedParameterName;
		}
		
		// return clear parameter name
		return new EnhancedString(encryptedParameterName).replaceAll(ENCRYPTED, CLEAR);
	}

/**
 * This method return s the name of the encrypted parameter that matches the supplied clear parameter name.
 */
	public static String getEncryptedParameterName(String clearParameterName) throws PssInternalException {
		// if parameter is not clear then return it as is
		if (clearParameterName.indexOf(CLEAR) == -1) {
			return clearParameterName;
		}
		
		// return encrypted parameter name
		return new EnhancedString(clearParameterName).replaceAll(CLEAR, ENCRYPTED);
	}

/**
 * This method stores the parameter and keeps an existing matching clear or encrypted parameter in sync.
 */
	@Override
	public void setParameter(Parameter parameter) throws PssInternalException {
		// check if this is encrypted parameter
		if (parameter.getName().indexOf(ENCRYPTED) != -1) {
			// get clear name of parameter
			String clearName = getClearParameterName(parameter.getName());
			
			// if clear parameter exists then decrypt and store it
			if (getParameter(clearName, false) != null) {
				Parameter clearParameter = new Parameter(clearName, new I3Encrypt().decrypt(parameter.getValue()));
				super.setParameter(clearParameter);	
			}
		}
		
		// check if this is clear parameter
		if (parameter.getName().indexOf(CLEAR) != -1) {
			// get encrypted name of parameter
			String encryptedName = getEncryptedParameterName(parameter.getName());
			
			// if encrypted parameter exists then encrypt and store it
			if (getParameter(encryptedName, false) != null) {
				Parameter encryptedParameter = new Parameter(encryptedName, new I3Encrypt().encrypt(parameter.getValue()));
				super.setParameter(encryptedParameter);	
			}
		}
		
		// store parameter as is
		super.setParameter(parameter);
	}
}
