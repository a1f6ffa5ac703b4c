/*
 * Answers whether the logged-in user may edit users. A user holding ADMINISTRATE_EXECUTE on the I3
 * technology across all proxies passes with an empty response; any other user gets a
 * PssInternalException carrying UI message 17812.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.InputStream;

import org.jdom.Element;

public class RequestCanEditUser implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "can-edit-user";

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		User user = RequestsCommonData.getUserLoggedIn(request);
		// RequestGetUsers makes this same permission check to decide whether passwords are
		// returned.
		boolean canEditUser = user.hasPermissionOnI3TechnologyAllProxies(UserPermissionsManager.ADMINISTRATE_EXECUTE);
		if(!canEditUser) {
			UiMessage details = new UiMessage(17812);
			throw new PssInternalException(details);
		}
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
