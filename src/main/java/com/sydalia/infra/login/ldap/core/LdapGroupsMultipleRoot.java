/*
 * Fetches raw group entries for a domain by querying each configured groups-root DN in turn
 * through LDAPServices.listObjects and concatenating the results. Each query passes the group name
 * and member attributes and the configured group object class. A domain with no groups-root
 * configured fails through getDomainGroupsRoot.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LdapGroupsMultipleRoot extends LdapGroupsAbstract
  {

    @Override
    protected List<Map<String, List<Object>>> fetchGroupsList(LdapDomain domain) throws PssInternalException
      {
        List<Map<String,List<Object>>> groupsList = new ArrayList<Map<String,List<Object>>>();

        for (String rootDn : domain.getDomainGroupsRoot())
              groupsList.addAll(LDAPServices.listObjects(rootDn,new String[]{LDAPServices.getLdapGroupsNameAttribute(),LDAPServices.getLdapGroupsMembersAttribute()},"objectClass",LDAPServices.getLdapGroupsObjectClass()));
        
        return groupsList;
      }
  }
