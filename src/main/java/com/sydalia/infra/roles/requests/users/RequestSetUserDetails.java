/*
 * Saves a user's name, password and roles from one request, passing the logged-in user along to
 * Users.updateUser. The password arrives encrypted by the internal handler and is re-encrypted
 * with I3Encrypt before saving, as in RequestChangePassword.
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

public class RequestSetUserDetails implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "set-user-details";

	@Override
	public void doWork(Element request, Element response) throws Throwable {

		User loggedInUser = RequestsCommonData.getUserLoggedIn(request);

		String userId = RequestsCommonData.getUserIdParameter(request);
		String userName = RequestsCommonData.getUserNameParameter(request);
		String newPasswordEncrypted = RequestsCommonData.getUserPasswordParameter(request);
		// If decryption throws, the request stops here, before the roles are read or updateUser is
		// reached.
		newPasswordEncrypted = new EncryptionHandlerI3Internal().decrypt(newPasswordEncrypted);
		newPasswordEncrypted = new I3Encrypt().encrypt(newPasswordEncrypted);

		UserRoles userRoles = RequestsCommonData.getUserRoles(request);

		// Integer.valueOf throws NumberFormatException on a non-numeric id, so no update is made.
		Users.getInstance().updateUser(Integer.valueOf(userId), userName, newPasswordEncrypted, userRoles, loggedInUser);
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

}
