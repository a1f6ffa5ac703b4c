/*
 * Template for loading LDAP users: subclasses supply fetchUsersList, which returns raw attribute
 * maps for one domain. loadByDomain turns each map into an LdapUser, drops those lacking a login
 * id or name, and fills a fresh instance from LdapUsersFactory rather than this one. loadAll
 * repeats that for every domain into a single list, and getMap indexes any list by login id.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class LdapUsersAbstract implements LdapUsersIfc {
	
	protected List <LdapUser> m_ldapUsers;
	
	public LdapUsersAbstract() {
		super();
		m_ldapUsers = new LinkedList<LdapUser>();
	}
	
	abstract protected List<Map<String, List<Object>>> fetchUsersList(LdapDomain domain) throws PssInternalException;

	@Override
	public LdapUsersIfc loadByDomain(LdapDomain domain) throws PssInternalException {
		// The results go into this new object's list, so the m_ldapUsers of the instance being
		// called is left untouched.
		LdapUsersIfc users = LdapUsersFactory.getUsersApi();
		List<Map<String, List<Object>>> usersList;
		try {
			usersList = fetchUsersList(domain);
			for (Map<String,List<Object>> user : usersList) {
				LdapUser ldapUser = new LdapUser(user, domain);
				if (!ldapUser.isMissingIdentifiers()) {
					users.getList().add(ldapUser);
				}
				else {
					LdapLogger.getLogger().fine("User " + user.toString() + " - was removed from LDAP users list since it is missing identification attributes");
				}
			}			
		} catch (Exception e) {
			throw new InfraException(e ,"Error retriving the Users list from LDAP");
		}
		return users;
	}

	/**
	 * If there is only one LDAP domain configured, get all the user from it
	 * If there are several LDAP domains, get all the users from each one of the domains
	 * 
	 * @return the users of all the configured domains
	 * @throws PssInternalException 
	 */
	@Override
	public  LdapUsersIfc loadAll() throws PssInternalException {
		// The container is always LdapUsersMultipleRoot, used only as a list holder, while each
		// domain is loaded by a factory instance that re-reads the registry.
		LdapUsersAbstract users = new LdapUsersMultipleRoot();
		for (LdapDomain domain : LdapDomains.loadAll().getList()) {
			users.getList().addAll(LdapUsersFactory.getUsersApi().loadByDomain(domain).getList());
		}
		return users;
	}

	@Override
	public List<LdapUser> getList() {
		return m_ldapUsers;
	}

	@Override
	public Map<String, LdapUser> getMap() {
		Map<String, LdapUser> usersMap = new HashMap<String, LdapUser>();
		for (LdapUser user : m_ldapUsers) {
			// Duplicate login ids overwrite one another, so the last user in list order wins.
			usersMap.put(user.getUserLoginId(), user);
		}
		return usersMap;
	}
	

}
