/*
 * Adds LDAP to the database login check. When LDAP authentication is off, or the name is "admin",
 * the parent's database password check decides. Without LDAP management, the name and decrypted
 * password go straight to an LDAP authenticate call. With management on, the domain is resolved,
 * the user is looked up in that domain's users and authenticated by DN, and an Infra user with the
 * same name must also exist. Internal and login failures are logged through LdapLogger before a
 * LoginException is thrown.
 */
package com.sydalia.infra.login;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.infra.login.ldap.core.LdapDomain;
import com.sydalia.infra.login.ldap.core.LdapDomains;
import com.sydalia.infra.login.ldap.core.LdapUser;
import com.sydalia.infra.login.ldap.core.LdapUsersFactory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

public class InfraDbLdapSupportLoginModule extends  InfraDbLoginModule{

	@Override
	protected boolean isValidLogin() throws LoginException {
		try {
			if (!LDAPServices.isUsingLDAPAuthentication()) {
				return super.isValidLogin();
			}
			// Only the part after a backslash is compared, so "DOMAIN\admin" also takes the
			// database path.
			final String userName = extractUserName();					
			if ("admin".equals(userName)) {
				return super.isValidLogin();
			}
			if (!LDAPServices.isUsingLDAPManagment()) {
				// Here m_username is passed whole, any domain prefix included, and the password is
				// decrypted from the encrypted form login stored.
				return LDAPServices.getInstance(false).authenticate(m_username, new I3Encrypt().decrypt(m_password));
			}
			final LdapDomain domain = getDomain();
			// m_username is replaced by the domain-qualified form, which the user map lookup and
			// checkInfraUserExists then use.
			m_username = domain.getNameWithDomainName(userName);
			if (LDAPServices.isUseCaseSensitiv() == false) {
				m_username = EnhancedString.lower(m_username);
			}
			// Loads the domain's whole user map and looks up the qualified name; a miss logs the
			// login attribute that was searched and fails with message 11204.
			final LdapUser ldapUser = LdapUsersFactory.getUsersApi().loadByDomain(domain).getMap().get(m_username);
			if (ldapUser == null) {				
				LdapLogger.getLogger().severe("-1", "User '" + m_username
						+ "' was not found by attribute '"
						+ LDAPServices.getLdapUserLoginAttribute()
						+ "' in LDAP directory", null);
				throw new javax.security.auth.login.FailedLoginException(
						new UiMessageConstants().getConstant("11204"));
			}
			final boolean authneticated = LDAPServices.getInstance().authenticate(
					ldapUser.getUserDN(), new I3Encrypt().decrypt(m_password));
			if (authneticated == false) {
				final String message = new UiMessageConstants().getConstant("11204");
				throw new javax.security.auth.login.FailedLoginException(message);
			}
			// Even after LDAP accepts the password, a matching Infra user must exist, or login
			// fails with message 11204.
			checkInfraUserExists();
			return true;			
		} catch (PssInternalException e) {			
			LdapLogger.getLogger().severe(e);			
			// The code 11203 is applied only when the exception carries no code of its own.
			e.getUiMessage().setCodeIfNotSet(11203);
			String message = e.getUiMessage().getTextSafe();
			if (message == null || message.equals("")) {
				message = "Internal error occurred, please refer to the log files for more details";
			}
			throw new LoginException(message);
		} catch (javax.security.auth.login.LoginException ex) {
			LdapLogger.getLogger().severe("-1", ex.getMessage(), null);
			throw ex;
		}
	}
	
    private String extractUserName() throws FailedLoginException,PssInternalException {
		// A name without a backslash is returned unchanged, and "a\b" yields "b". "a\b\c" splits
		// into three tokens and "a\" into one, so both are rejected.
		if (m_username.indexOf("\\") == -1) {
			return  m_username;
		}
		final String[] userNameTokens = m_username.split("\\\\");
		if (userNameTokens.length != 2) {
			throw new javax.security.auth.login.FailedLoginException(
					new UiMessageConstants().getConstant("17871"));
		}		
		return userNameTokens[1];
	}
    
    private LdapDomain getDomain() throws PssInternalException, FailedLoginException {
		final LdapDomains domains = LdapDomains.loadAll();
		// With several domains a prefix is required; with exactly one domain that domain is used
		// whatever prefix the name carries. With none, an unprefixed name fails the token check
		// below.
		if (domains.getList().size() > 1 && m_username.indexOf("\\") == -1) {
			// in case the Ldap managment is connected to more then one ldap 
			// and the user does not contain domain name
			throw new javax.security.auth.login.FailedLoginException(new UiMessageConstants().getConstant("17871"));
		}
		if (domains.getList().size() == 1) {
			return domains.getList().getFirst();
		} 
		final String []userNameTokens = m_username.split("\\\\"); 
		if (userNameTokens.length != 2) {
			throw new javax.security.auth.login.FailedLoginException(new UiMessageConstants().getConstant("17871"));
		}
		// The text before the backslash selects the domain; an unknown name fails with message
		// 17872.
		final LdapDomain domain = domains.getDomain(userNameTokens[0]);
		if (domain==null) {
			throw new javax.security.auth.login.FailedLoginException(new UiMessageConstants().getConstant("17872"));
		}
		return domain;
	}
}
