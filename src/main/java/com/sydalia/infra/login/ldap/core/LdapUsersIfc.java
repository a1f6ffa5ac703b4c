package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.exception.PssInternalException;

import java.util.List;
import java.util.Map;

/**
 * Loads LDAP users per domain or for all domains, as a list or keyed by login id.
 */
public interface LdapUsersIfc
  {
   public LdapUsersIfc loadByDomain(LdapDomain domain) throws PssInternalException;
   public LdapUsersIfc loadAll() throws PssInternalException;
   public List<LdapUser> getList();
   public Map<String, LdapUser> getMap();
  }
