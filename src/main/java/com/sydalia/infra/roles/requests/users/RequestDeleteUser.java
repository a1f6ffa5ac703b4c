/*
 * Deletes the user whose id is in the request, passing that id and the logged-in user to
 * Users.deleteUser.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteUser implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "delete-user";

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		User loggedInUser = RequestsCommonData.getUserLoggedIn(request);

		// A non-numeric id throws NumberFormatException here, before deleteUser is called, so
		// nothing is removed.
		int userId = Integer.parseInt(RequestsCommonData.getUserIdParameter(request));

		Users.getInstance().deleteUser(userId, loggedInUser);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
