/*
 * Changes the logged-in user's own password. Each of the three password fields arrives encrypted
 * by the internal handler. updateEncryption turns each one into the I3Encrypt form, which is the
 * form Users.changePassword receives. The new password must equal its confirmation before the
 * change is made.
 */
package com.sydalia.infra.roles.requests.users;

import com.sydalia.infra.encryption.handlers.EncryptionHandlerI3Internal;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.roles.requests.RequestsCommonData;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;

import java.io.InputStream;

import org.jdom.Element;

public class RequestChangePassword implements InterfaceRequestXml {
	public static final String REQUEST_TYPE = "user-change-password";

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		User logedInUser = RequestsCommonData.getUserLoggedIn(request);
		// Admin users skip the LDAP check. For anyone else, an LDAP-managed setup rejects the
		// change with error 17889 before any password is read.
		if (!logedInUser.adminUser()) {
			if (LDAPServices.isUsingLDAPManagment()) {
				InfraException e = new InfraException(null, "LDAP configuration in registry is turned on, cannot change user password.");
				e.setErrorNumber(17889);
				throw e;
			}
		}

		String passwordEncrypted = RequestsCommonData.getUserPasswordParameter(request);
		passwordEncrypted = updateEncryption(passwordEncrypted);
		String passwordNewEncrypted = RequestsCommonData.getUserPasswordNewParameter(request);
		passwordNewEncrypted = updateEncryption(passwordNewEncrypted);
		String passwordNewConfirmEncrypted = RequestsCommonData.getUserPasswordNewConfirmParameter(request);
		passwordNewConfirmEncrypted = updateEncryption(passwordNewConfirmEncrypted);
		// The confirmation is checked only when a new password was supplied, and the two values
		// are compared after both have been re-encrypted.
		if (passwordNewEncrypted != null) {
			if (!passwordNewConfirmEncrypted.equals(passwordNewEncrypted)) {
				throw new InfraException(17884,
						"The 'confirm password' must be identicale to the 'New password'");
			}
		}
		Users.getInstance().changePassword(logedInUser, passwordEncrypted, passwordNewEncrypted);
	}
	

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	/**
	 * Converts one password from the internal handler's encryption to I3Encrypt's, passing through
	 * the plain text on the way.
	 */
	private String updateEncryption(String password) throws PssInternalException  {
		 String updated  = new EncryptionHandlerI3Internal().decrypt(password);
		 updated = new I3Encrypt().encrypt(updated);
		 return updated;
	}

}
