/*
 * Lets a generic list read named fields from action items. getFieldValue casts each object to
 * ActionItem and asks it for the field, passing the language and user stored at construction so
 * the item can localize and permission-check its answer.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.ui.UiLanguage;

public class ActionItemField implements EnhancedListFieldInterface {
	
	/**
	 * The field names an action item answers in getFieldValue.
	 */
	public enum ActionItemFieldEnum {
		ID, TITLE, TEXT, STATUS, SERVER, TECHNOLOGY, INSTANCE, ORIGIN, RUN, BLOCKING, TIME, FIELDS, ORDER, PROXY_ALIAS, RESOURCE_ID, ADDED_BY_DEPENDENCY
	}
	
	// members
	
	private UiLanguage m_language;
	private UserPermissionsManager m_user;
	
	// constructor
	
	public ActionItemField(UiLanguage language, UserPermissionsManager user) {
		m_language = language;
		m_user = user;
	}
	
	// fetching value 
	
	@Override public String getFieldValue(Object obj, String field) throws PssInternalException {
		// The cast throws ClassCastException if the list holds anything other than ActionItem
		// objects.
		ActionItem actionItem = (ActionItem)obj;
		return actionItem.getFieldValue(m_language, field, m_user);
	}
}
