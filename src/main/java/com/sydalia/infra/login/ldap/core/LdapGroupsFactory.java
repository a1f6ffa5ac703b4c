/*
 * Picks the group loader from the registry's domain-root-method, ignoring case: "single" gives
 * LdapGroupsSingleRoot and "multiple" gives LdapGroupsMultipleRoot, while any other value throws.
 * Each call returns a new instance.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

public class LdapGroupsFactory
  {
   public static LdapGroupsIfc getGroupsApi() throws PssInternalException
      {
        String domainRootMethod = QuickRegistry.getValue ("/registry/products/infrastructure/login/ldap/domain-root-method");
        if ("single".equalsIgnoreCase(domainRootMethod))
           return new LdapGroupsSingleRoot();
        else if ("multiple".equalsIgnoreCase(domainRootMethod))
           return new LdapGroupsMultipleRoot();
        else
          throw new PssInternalException("invalid domain-root-method '" + domainRootMethod + "'");
      }
  }
