/*
 * Lists the roles a user does not yet hold, as a rowset of rows giving each role's id, name, scope
 * and localized scope label. It takes every role from the Roles singleton and drops those found in
 * the user's own role list. For the user id "-1" that list stays empty, so every role is returned.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.core.Roles;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.roles.Role;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class RequestGetNonUserRoles implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "get-non-user-roles";

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		UiLanguage language = new UiLanguage(request);
		UiMessageConstants uiMessage = new UiMessageConstants(language);
		// The id is read straight from the user-id child element rather than through
		// RequestsCommonData.
		String userId = request.getChildText("user-id");
		Element rowset = new Element("rowset");
		List<Role> allRoles = Roles.getInstance().getList();
		List<Role> userRoles = new LinkedList<>();
		if (!"-1".equals(userId)) {
			User user = Users.getInstance().loadUserById(userId);
			userRoles = user.getUserRoles().getList();
		}
		for (Role role : allRoles) {
			// Membership relies on the list's contains and so on Role equality. For example, roles
			// A, B and C with the user holding B give rows for A and C.
			if (!userRoles.contains(role)) {
				Element row = new Element("row");
				Element roleId = new Element("role-id");
				roleId.setText(role.getKey());
				row.addContent(roleId);
				Element roleName = new Element("role-name");
				roleName.setText(role.getName());
				row.addContent(roleName);
				Element roleCategory = new Element("role-scope");
				roleCategory.setText(role.getResourceType().toString());
				row.addContent(roleCategory);
				Element categoryDisplay = new Element("role-scope-display");
				categoryDisplay.addContent(uiMessage.getConstant(role.getResourceType().toString() + "_display"));
				row.addContent(categoryDisplay);

				rowset.addContent(row);
			}
		}
		response.addContent(rowset);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
