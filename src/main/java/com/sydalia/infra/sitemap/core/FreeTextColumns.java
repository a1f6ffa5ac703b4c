/*
 * Static helpers for requests that edit free-text columns. They run named queries from
 * "in_free_text_columns.xml", read integer ids from XML child elements, check that the requesting
 * user may administer each id, mark environments dirty, and fill query parameters. setFreeText
 * runs a field's query only when the request marks that field as changed, and it appends every
 * query result to one shared response element.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.types.ResourceType;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class FreeTextColumns {
	
	public static final String COLUMN_NAME = "column_name";
	public static final String CHANGE_ATTRIBUTE = "change";
	public static final String CRITICALITY_GUI = "CODE";
	public static final String CRITICALITY = "CRITICALITY";
	
	public static final String INSTANCE_FREE_TEXT1 = "INSTANCE_FREE_TEXT1";
	public static final String INSTANCE_FREE_TEXT2 = "INSTANCE_FREE_TEXT2";
	public static final String INSTANCE_FREE_TEXT3 = "INSTANCE_FREE_TEXT3";
	public static final String INSTANCE_FREE_TEXT4 = "INSTANCE_FREE_TEXT4";
	public static final String ENVIRONMENT_FREE_TEXT1 = "ENVIRONMENT_FREE_TEXT1";
	public static final String ENVIRONMENT_FREE_TEXT2 = "ENVIRONMENT_FREE_TEXT2";
	public static final String ENVIRONMENT_FREE_TEXT3 = "ENVIRONMENT_FREE_TEXT3";
	public static final String ENVIRONMENT_FREE_TEXT4 = "ENVIRONMENT_FREE_TEXT4";
	public static final String ENVIRONMENT_FREE_TEXT5 = "ENVIRONMENT_FREE_TEXT5";
	
	
	
	public static Element runAndCheck(String queryName, Parameters queryParameters) throws Throwable {
		Element response = I3DbQuery.runAndCheck(queryName , "in_free_text_columns.xml", queryParameters);
		// Detaching the result from its parent lets callers such as setFreeText add it under
		// another element with addContent.
		response.detach();
		return response;	
	}
	
	/**
	 * Each child's text must parse as an integer, or parseInt throws NumberFormatException. Ids
	 * keep the children's order, and duplicates are kept.
	 */
	public static LinkedList<Integer> getIds(Element values) {
		LinkedList<Integer> ids = new  LinkedList<Integer>();
		for(Object child:values.getChildren()) {
			Element childXml = (Element) child;
			int value = Integer.parseInt(childXml.getText());
			ids.add(value);
		}
		return ids;
	}
	
	public static String getConcatenatedValues(Element values) {
		EnhancedSet<Integer> ids = new EnhancedSet<Integer>(FreeTextColumns.getIds(values));
		return ids.toNiceString(",");
	}
	
	public static void verifyPermission(Element request, ResourceType resourceType, Element resourcesId) throws Throwable {
		String userId = XMLUtility.getChildTextMandatory(request, "login-user-id");
		UserPermissionsManager user = new UserPermissionsManager(userId);
		List<?> idsList = resourcesId.getChildren();
		String id;
		// Checks ADMINISTRATE_EXECUTE for every child id against the same resource type, one call
		// per id, using the user named by "login-user-id".
		for(int iVal = 0; iVal < idsList.size(); iVal++) {
			id = ((Element)idsList.get(iVal)).getText();
			user.verifyPermission(resourceType, id, new Permission[] {UserPermissionsManager.ADMINISTRATE_EXECUTE});
		}
	}
	
	public static void setEnvironmentsDirty(Element environments) throws Throwable {
		int envId;
		List<?> valuesList = environments.getChildren();
		for(int iVal = 0; iVal < valuesList.size(); iVal++) {
			// Marks each environment id dirty through the shared Users instance, in the children's
			// order.
			envId = Integer.parseInt(((Element)valuesList.get(iVal)).getText());
			Users.getInstance().setDirty(envId);
		}
	}
	

	public static void setFreeText(Element request, Element response, Parameters queryParameters, 
			String fieldName, String requestName) throws Throwable {
		String value;
		String change = XMLUtility.getChildMandatory(request, fieldName).getAttributeValue(CHANGE_ATTRIBUTE);
		// A change attribute of "false" skips the field completely, so no parameter is set and no
		// query runs; any other value runs the query.
		if(!change.equals("false")){
			value = XMLUtility.getChildTextMandatory(request, fieldName);
			// The criticality field ("CODE") is sent as a number and every other field as text, so
			// the value "2" becomes the integer 2.
			if (fieldName.equals(FreeTextColumns.CRITICALITY_GUI)) {
				queryParameters.setParameter(fieldName, Integer.parseInt(value));
			} else queryParameters.setParameter(fieldName, value);  
			Element partialResponse = runAndCheck(requestName, queryParameters);
			response.addContent(partialResponse);
		}
	}
	
	public static void addDoNotChangeParam(UiLanguage language, Parameters queryParameters) throws Throwable {
		UiMessageConstants constants = new UiMessageConstants(language);
		// Looks up the DO_NOT_CHANGE text in the user's UI language and passes it to the queries
		// under the same parameter name.
		String message = constants.getConstantSafe("DO_NOT_CHANGE");
		queryParameters.setParameter("DO_NOT_CHANGE", message);
	}
}
