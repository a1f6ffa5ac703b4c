/*
 * Contract for group loaders: load groups for one domain or for all domains, then read them as a
 * list or as a name-keyed map.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.exception.PssInternalException;

import java.util.List;
import java.util.Map;

public interface LdapGroupsIfc
  {
   public LdapGroupsIfc loadByDomain(LdapDomain domain) throws PssInternalException;
   public LdapGroupsIfc loadAll() throws PssInternalException;
   public List<LdapGroup> getList();
   public Map<String, LdapGroup> getMap();
  }
