/*
 * Handles a user authentication request by reading the user name, the encrypted password and an
 * optional client-authenticated flag. It loads the user by name, then runs the login either in
 * this JVM or through ExternalLogin, depending on MainThread.isMainJvm(). Both outcomes write a
 * user-id element and a user-authentication flag to the response. The result is kept in m_user and
 * m_authentic, so subclasses can call super.doWork and then carry on.
 */
package com.sydalia.infra.roles.requests.general;

import com.sydalia.infra.infraRequest.Login;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.login.ExternalLogin;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jdom.Element;

/**
 * check user validity (password)
 * 
 */
public class RequestAuthenticateUser implements InterfaceRequestXml {

	// request elements
	public static final String USER_AUTHENTICATION = "user-authentication";

	public static final String USER_NAME = "user-name";

	public static final String PASSWORD = "password";

	public static final String CLIENT_AUTHENTICATED = "client-authenticated";

	/**
	 * Set by each doWork call and null when no user matched the name; subclasses read it after
	 * super.doWork returns.
	 */
	protected User m_user;

	protected boolean m_authentic;

	@Override
	public void doWork(Element request, Element response) throws Throwable {
		// Reset first so that a reused instance cannot report an earlier success.
		m_authentic = false;

		String userName = request.getChildText(USER_NAME);
		String encryptedPassword = request.getChildText(PASSWORD);
		// A missing client-authenticated element counts as false.
		boolean clientAuthentication = XMLUtility.getChildTextAsBooleanWithDefault(request, CLIENT_AUTHENTICATED, false);

		// load the user from database and not from cache
		m_user = Users.loadUserByName(userName, false);

		// An unknown user name gets the same response as a wrong password.
		if (m_user == null) {
			setAuthenticationFailed(response);
			return;
		}

		// Only FailedLoginException becomes a failed response; any other LoginException or
		// PssInternalException propagates out of doWork.
		try {
			authenticateInMain(userName, encryptedPassword, clientAuthentication);
			m_authentic = true;

			response.addContent(new Element("user-id").setText(m_user.getKey()));
			response.addContent(new Element(USER_AUTHENTICATION).setText(Boolean.toString(true)));

		} catch (FailedLoginException e) {
			setAuthenticationFailed(response);
		}
	}

	private void setAuthenticationFailed(Element response) {
		m_authentic = false;
		// An empty user-id keeps the failure response the same shape as the success response.
		response.addContent(new Element("user-id").setText(""));
		response.addContent(new Element(USER_AUTHENTICATION).setText(Boolean.toString(m_authentic)));
	}

	@Override
	public InputStream getReturnedStream() throws Throwable {
		return null;
	}

	/**
	 * Subclasses check this after super.doWork to decide whether to go on.
	 */
	protected boolean authentic() {
		return m_authentic;
	}

	// log in directly in the main jvm, otherwise through an external login
	public static void authenticateInMain(String userName, String encryptedPassword, boolean clientAuthentication)
			throws PssInternalException, LoginException {

		if (MainThread.isMainJvm()) {
			Login.performLogin(userName, encryptedPassword, clientAuthentication);
		} else {
			new ExternalLogin(userName, encryptedPassword, true, null, null, 0, true, false, clientAuthentication);
		}
	}
}
