/*
 * Implements a JAAS login module that gathers a user name, a password and a "client authenticated"
 * flag through three callbacks, then checks the name and password against the stored Infra user.
 * The password is encrypted with I3Encrypt right after it is read and is kept in that form in
 * m_password; the LDAP subclass decrypts it when it needs plain text. initialize must run first to
 * supply the callback handler. Login returns true with no password check when the handler reports
 * the client as authenticated, and commit, abort and logout only return true.
 */
package com.sydalia.infra.login;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.roles.core.Users;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class InfraDbLoginModule implements LoginModule {

    /**
     * Set only by initialize; login fails at once if it is still null.
     */
    private CallbackHandler m_callbackHandler;
    /**
     * Protected so subclasses can read and rewrite the name inside isValidLogin.
     */
    protected String m_username;
    /**
     * Holds the I3Encrypt-encrypted password once login has read it.
     */
    protected String m_password;

    public void initialize(Subject subject,
            CallbackHandler callbackHandler,
            Map<String, ?> sharedState,
            Map<String, ?> options) {

        m_callbackHandler = callbackHandler;
    }

    public boolean login() throws LoginException {

        if (m_callbackHandler == null) {
            throw new LoginException("Internal login error occured. No CallbackHandler is available. ");
        }
        Callback[] callbacks = new Callback[3];
        NameCallback userNameCallback = new NameCallback("user name: ");
        callbacks[0] = userNameCallback;

        PasswordCallback passwordCallback = new PasswordCallback("password: ", false);
        callbacks[1] = passwordCallback;

        NameCallback clientAuthenticatedCallback = new NameCallback("client authenticated: ");
        callbacks[2] = clientAuthenticatedCallback;
        try {
            m_callbackHandler.handle(callbacks);
            m_username = userNameCallback.getName();
            // A case-sensitive LDAP directory is searched by the name as typed
            if (!LDAPServices.isUsingLDAPAuthentication() || !LDAPServices.isUseCaseSensitiv()) {
                m_username = EnhancedString.lower(m_username);
            }
            char[] tmpPassword = passwordCallback.getPassword();
            // A handler that sets no password yields null, so an empty password is used and
            // encryption and comparison still run.
            if (tmpPassword == null) {
                tmpPassword = new char[0];
            }
            m_password = new String(tmpPassword);
            m_password = (new I3Encrypt()).encrypt(m_password);
            // Clears the callback's copy of the characters once they have been encrypted.
            passwordCallback.clearPassword();
            // Boolean.valueOf gives true only for the text "true", ignoring case; null or any
            // other text falls through to isValidLogin.
            Boolean clientAuthenticated = Boolean.valueOf(clientAuthenticatedCallback.getName());
            if (clientAuthenticated) {
                return true;
            }
            return this.isValidLogin();
        } catch (PssInternalException e) {
            // Uses the exception's message stack trace as the login message; if building it
            // throws, the plain message is used instead.
            try {
                throw new LoginException(e.getMessageStackTrace());
            } catch (Exception e2) {
                throw new LoginException(e.getMessage());
            }
        } catch (java.io.IOException ioe) {
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            throw new LoginException("Internal login error. " + uce.getCallback().toString()
                    + " is not an available authentication information ");
        }
    }

    public boolean commit() throws LoginException {
        return true;
    }

    public boolean abort() throws LoginException {
        return true;
    }

    public boolean logout() throws LoginException {
        return true;
    }

    protected boolean isValidLogin() throws LoginException{
    	try {
			final User user = checkInfraUserExists();
			// The stored password is compared with the encrypted value; a mismatch gives the same
			// message 11204 as an unknown user.
			if (!user.password(m_password, false)) {
				final String message = new UiMessageConstants().getConstant("11204");
				throw new javax.security.auth.login.FailedLoginException(message);
			}		
			return true;
		} catch (PssInternalException e) {
			e.getUiMessage().setCodeIfNotSet(11203);
			String message = e.getUiMessage().getTextSafe();
			// A null or empty message text falls back to a generic text pointing to the log files.
			if (message == null || message.equals("")) {
				message = "Internal error occurred, please refer to the log files for more details";
			}
			LdapLogger.getLogger().severe(e);
			throw new LoginException(message);
		}
    }
    
    protected User checkInfraUserExists() throws PssInternalException, FailedLoginException  {
    	// Uses the current m_username, which the LDAP subclass may already have replaced with a
    	// domain-qualified, lowercased name.
    	final User user = Users.loadUserByName(m_username, false);
		if (user == null) {
			final String message = new UiMessageConstants().getConstant("11204");
			throw new javax.security.auth.login.FailedLoginException(message);
		}
		return user;
    }
}
