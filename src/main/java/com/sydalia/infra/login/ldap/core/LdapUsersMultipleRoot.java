/*
 * Collects a domain's raw user entries from each of its users roots.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Searches every configured users-root of a domain for objects of the users object class.
 */
public class LdapUsersMultipleRoot extends LdapUsersAbstract
  {

    @Override
    protected List<Map<String, List<Object>>> fetchUsersList(LdapDomain domain) throws PssInternalException
      {
        List<Map<String,List<Object>>> usersList = new ArrayList<Map<String,List<Object>>>();

        // Searches each root for the users object class and fetches only the login and name
        // attributes. Results are appended in root order without deduplication, and a domain with
        // no roots yields an empty list.
        for (String rootDn : domain.getDomainUsersRoot())
              usersList.addAll(LDAPServices.listObjects(rootDn,new String[]{LDAPServices.getLdapUserLoginAttribute(),LDAPServices.getLdapUsersNameAttribute()},"objectClass",LDAPServices.getLdapUsersObjectClass()));

        return usersList;
      }
  }
