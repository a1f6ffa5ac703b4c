/*
 * Handles the add-new-user request. It reads the logged-in user and the new user's name, password
 * and roles, and passes them to Users.addNewUser. It adds no answer content and returns no stream.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.roles.core.users.UserRoles;

import java.io.InputStream;

import org.jdom.Element;

public class RequestAddNewUser implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "add-new-user";

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		User loggedInUser = RequestsCommonData.getUserLoggedIn(request);

		String userName = RequestsCommonData.getUserNameParameter(request);
		String passwordEncrypted = RequestsCommonData.getUserPasswordParameter(request);
		// The password arrives encrypted by the internal handler. It is decrypted here and
		// re-encrypted with I3Encrypt, and only that second form is handed on.
		passwordEncrypted = new EncryptionHandlerI3Internal().decrypt(passwordEncrypted);
		passwordEncrypted = new I3Encrypt().encrypt(passwordEncrypted);

		UserRoles userRoles = RequestsCommonData.getUserRoles(request);

		Users.getInstance().addNewUser(userName, passwordEncrypted, userRoles, loggedInUser);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
