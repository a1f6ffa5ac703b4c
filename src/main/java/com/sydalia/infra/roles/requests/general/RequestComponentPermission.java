/*
 * Answers whether a user holds a permission over a component. The component is resolved from the
 * request by SystemPermissionComponents and the user is loaded from the user-id child text. The
 * result is written as a has-permission element holding true or false.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.roles.core.SystemPermissionComponents;
import com.sydalia.infra.roles.core.component.I3PermissionComponent;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Check user permission over component
 * 
 * 
 */
public class RequestComponentPermission implements InterfaceRequestXml {

	public static final String REQUEST_TYPE = "component-permission";

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		I3PermissionComponent permissionComponent = SystemPermissionComponents.getComponent(request);

		// get user id
		String userId = request.getChildText("user-id");

		User user = Users.getInstance().loadUserById(userId);

		// The decision is left entirely to the component; this handler only supplies the loaded
		// user.
		boolean permitted = permissionComponent.permittedToUserByPermission(user);

		response.addContent(new Element("has-permission").setText(Boolean.toString(permitted)));

	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}
}
