/*
 * Holds XML name strings and status codes used by infra requests, and builds JDOM error elements
 * for responses. Every error element is an <error> root with a <code> child, and the other
 * overloads add either a <description> child or a <parameters> block of name/value pairs. The
 * PssInternalException overload picks between those two shapes by whether the exception's UI
 * message carries parameters. It converts those parameters into the two-column array that
 * createParamsElement consumes.
 */
package com.sydalia.infra.infraRequest;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;
import org.jdom.IllegalAddException;

public class RowsetConvertorParameters {

	/**
	 * None of the public name strings below is read inside this class; the error builders use only
	 * the private tag names declared at the end.
	 */
	public static final String envsElement = "environments";

	public static final String envElement = "environment";

	public static final String envidElement = "ENV_ID";

	public static final String envNameElement = "ENV_NAME";

	public static final String apptieridElement = "APPTIER_ID";

	public static final String instanceidElement = "INSTANCE_ID";
	
	public static final String instanceNameElement = "INSTANCE_NAME";
	
	public static final String instanceServerIdElement = "INSTANCE_SERVER_ID";
	
	public static final String instanceServerNameElement = "INSTANCE_SERVER_NAME";

	public static final String apptiersElement = "app-tiers";

	public static final String apptierElement = "app-tier";
	
	public static final String apptierNode = "apptier";
	
	public static final String instancesElement = "instances";

	public static final String instanceElement = "instance";
	
	public static final String pulseProductCode = "PF";

	
	public static final String MAIN_PREDEFINED_QUERIES_FILE = "in_in_predefined_queries.xml";

	public static final String NESTED_ENV_INCLUDE_EMPTY_QUERY1_NAME = "NestedEnvIncludeEmptyQuery1";	
	
	public static final String NESTED_ENV_INCLUDE_EMPTY_QUERY2_NAME = "NestedEnvIncludeEmptyQuery2";	
	
	public static final String NESTED_ENV_QUERY1_NAME = "NestedEnvQuery1";
	
	public static final String NESTED_ENV_QUERY2_NAME = "NestedEnvQuery2";

	public static final String apptierNameElement = "APPTIER_NAME";

	public static final String apptierTechElement = "APPTIER_TECHNOLOGY";

	public static final String apptierOrderElement = "APPTIER_ORDER";
	
	public static final String apptierFrontendElement = "APPTIER_FRONTEND";
		
	public static final String apptierTacOrderElement = "TAC_ORDER";
		
	public static final String apptierApplicationElement = "APPLICATION";
		
	public static final String apptierSprOrderElement = "SPR_ORDER";
		
	public static final String envCorrelationTypeElement = "CORRELATION_TYPE";
		
	public static final String envTacApplicationElement = "TAC_APPLICATION";

	public static final String consumersElement = "consumers";
	
	public static final String consumerElement = "consumer";
	
	public static final String consumerIdElement = "CONSUMER_ID";

	
	/**
	 * NO_DATA_FOUND and NO_ERROR share the value "0", so comparing a code against either one gives
	 * the same result.
	 */
	public static final String NO_DATA_FOUND = "0";

	public static final String NO_ERROR = "0";
	
	public static final String FAILED_TO_DELETE_OBJECT_FROM_INFRA_DB_OBJECT_HAVE_FEPENDENCIES = "11201";

	public static final String FAILED_TO_ADD_OBJECT_TO_INFRA_DB_OBJECT_ALREADY_EXIST = "11205";
	
	public static final String UNKNOWN_I3FP_DB_ERROR = "11208";
	

	/**
	 * Builds <error><code>errorCode</code></error> with no description; the String[][] overload
	 * starts from this single-code form.
	 */
	public static Element getErrorElement(String errorCode) {
		Element errorElement = new Element(ERROR_TAG_NAME);

		// building error tag elements
		Element errorCodeElement = new Element(ERROR_CODE_TAG_NAME);
		errorCodeElement.setText(errorCode);

		// A rejected add is only printed, and the error element is returned either way.
		try {
			errorElement.addContent(errorCodeElement);
		} catch (IllegalAddException e) {
			e.printStackTrace();
		}
		return errorElement;
	}
	

	/**
	 * Without message parameters the exception's message becomes the description; with parameters
	 * the element gets a <parameters> block and no description. Either way the code is the UI
	 * message's integer code as decimal text.
	 */
	public static Element getErrorElement(PssInternalException exception) {		
		
		Parameters parameters = exception.getUiMessage().getParameters();
		
		if (parameters.size() == 0) {
			return getErrorElement(Integer.toString(exception.getUiMessage().getCode()),exception.getMessage());
		}
		

		return getErrorElement(Integer.toString(exception.getUiMessage().getCode()),RowsetConvertorParameters.getParametersArray(parameters));
	}
	
	
	/**
	 * Flattens the parameter map's values into an n-by-2 array, with column 0 the name and column
	 * 1 the value, in the map's own iteration order; an empty map gives a zero-length array.
	 */
	private static String[][] getParametersArray(Parameters parameters) {
		
		Parameter[] messageParameters = parameters.getParameters().values().toArray(new Parameter[parameters.size()]);
					
		int i = 0;
		
		String [][] parametersArray = new String[messageParameters.length][2];
		
		for (Parameter parameter : messageParameters) {
			parametersArray[i][0] = parameter.getName();
			// i advances only after the value is stored, so both cells of one row use the same
			// index.
			parametersArray[i++][1] = parameter.getValue();
		}
		
		return parametersArray;
		
	}
	
	
	
	public static Element getErrorElement(String errorCode, String errorDescription) {
		Element errorElement = new Element(ERROR_TAG_NAME);

		// building error tag elements
		Element errorCodeElement = new Element(ERROR_CODE_TAG_NAME);
		Element errorDescriptionElem = new Element(ERROR_DESCRIPTION);
		errorCodeElement.setText(errorCode);
		errorDescriptionElem.setText(errorDescription);

		try {
			errorElement.addContent(errorCodeElement);
			errorElement.addContent(errorDescriptionElem);
		} catch (IllegalAddException e) {
			e.printStackTrace();
		}
		return errorElement;
	}

	
	/**
	 * A null param leaves just the <error><code> element; otherwise the <parameters> block is
	 * appended after the code.
	 */
	public static Element getErrorElement(String msgID, String[][] param)
	{
		Element elTmp = getErrorElement(msgID);
		
		if (param != null)
		{
			elTmp.addContent(RowsetConvertorParameters.
					createParamsElement(param));
		}

		return elTmp;
	}	
	
	
	public static Element createParamsElement(String[][] param)
	{
		Element el = null;
		
		if (param != null)
		{
			el = new Element(RowsetConvertorParameters.PARAMETERS);
			for (int i = 0; i< param.length; i++)
			{
				Element elParam = new Element(RowsetConvertorParameters.PARAMETER);
				elParam.addContent(new Element(RowsetConvertorParameters.PARAMETERS_NAME).setText(param[i][0]));
				elParam.addContent(new Element(RowsetConvertorParameters.PARAMETERS_VALUE).setText(param[i][1]));
				el.addContent(elParam);
			}
		}
		return el;
	}
	
	
	// =============================== constant fields ====================================
	
	private static final String ERROR_TAG_NAME = "error";

	private static final String ERROR_CODE_TAG_NAME = "code";

	
	private static final String ERROR_DESCRIPTION = "description";
	
	
	private static final String PARAMETER = "parameter";
	
	private static final String PARAMETERS_NAME = "name";
	
	private static final String PARAMETERS_VALUE = "value";
	
	private static final String PARAMETERS = "parameters";
	
}
