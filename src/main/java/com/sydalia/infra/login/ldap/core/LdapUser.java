/*
 * Holds one LDAP user's display name, login id and DN, read in the constructor from an attribute
 * map through the configured attribute names. The login id is passed through the domain's
 * getNameWithDomainName and lowercased unless case sensitivity is enabled. The object class is
 * never set by the constructor and stays null until setUserObjectClass is called.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.List;
import java.util.Map;

public class LdapUser {

	private String m_userName;
	private String m_userLoginId;
	private String m_userDN;
	private String m_userObjectClass;
	
	public LdapUser(Map<String, List<Object>> user, LdapDomain domain) throws PssInternalException {
		m_userName = LDAPServices.getStringAtttribute(user, LDAPServices.getLdapUsersNameAttribute(), false);
		// Because the login id is rewritten here, getMap and other lookups must use this
		// domain-qualified form.
		m_userLoginId = domain.getNameWithDomainName(LDAPServices.getStringAtttribute(user, LDAPServices.getLdapUserLoginAttribute(), false));
		// The null check skips lowercasing when no login id was produced, leaving it null for
		// isMissingIdentifiers to catch.
		if ((m_userLoginId != null) && !LDAPServices.isUseCaseSensitiv()) {
			m_userLoginId = EnhancedString.lower(m_userLoginId);
		}
		m_userDN = LDAPServices.getStringAtttribute(user, LDAPServices.getLdapUsersDnAttribute(), false);
	}

	public String getUserName() {
		return m_userName;
	}
	public void setUserName(String userName) {
		m_userName = userName;
	}
	public String getUserLoginId() {
		return m_userLoginId;
	}
	/**
	 * Stores the value as given, without the domain step or lowercasing the constructor applies.
	 */
	public void setUserLoginId(String userLoginId) {
		m_userLoginId = userLoginId;
	}
	/**
	 * A user built from a map without the DN attribute passes isMissingIdentifiers but fails here.
	 */
	public String getUserDN() throws PssInternalException {
		if (m_userDN == null) {
			throw new PssInternalException("User DN cannot be null");
		}
		return m_userDN;
	}
	public void setUserDN(String userDN) {
		m_userDN = userDN;
	}

	public String getUserObjectClass() {
		return m_userObjectClass;
	}

	public void setUserObjectClass(String userObjectClass) {
		this.m_userObjectClass = userObjectClass;
	}
	

	/**
	 * Only the login id and name are required, and the DN is not checked.
	 */
	public boolean isMissingIdentifiers() {
		if ((m_userLoginId == null) || (m_userName == null)) {
			return true;
		}
		return false;
	}

}
