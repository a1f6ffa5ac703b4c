/*
 * Shared loading logic for LDAP group sources: subclasses supply the raw attribute maps for each
 * domain through fetchGroupsList, and this class turns them into LdapGroup objects. loadByDomain
 * and loadAll fill a fresh instance obtained from LdapGroupsFactory rather than this one, so
 * callers read results from the returned object.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class LdapGroupsAbstract implements LdapGroupsIfc
  {
    protected List<LdapGroup> m_ldapGroups = new LinkedList<LdapGroup>();

    @Override
    public LdapGroupsIfc loadByDomain(LdapDomain domain) throws PssInternalException
      {
        LdapGroupsIfc groups = LdapGroupsFactory.getGroupsApi();
        try
          {

           
            List<Map<String,List<Object>>> groupsList = fetchGroupsList(domain);
            for (Map<String,List<Object>> group : groupsList)
                {
                  LdapGroup ldapGroup = new LdapGroup(group, domain);
                  // Groups with a null name or member list are dropped with a log line.
                  if (!ldapGroup.isMissingIdentifiers())
                     groups.getList().add(ldapGroup);
                  else
                    LdapLogger.getLogger().fine("Group " + group.toString() + " - was removed from LDAP groups list since it is missing identification attributes");
                }

            return groups;
          }
        catch (Exception e)
          {
            // Any failure, including one for a single malformed group, aborts loading for the
            // whole domain and is rethrown as InfraException.
            LdapLogger.getLogger().finer("Error retriving the Groups list from LDAP",e);
            throw new InfraException(e,"Error retriving the Groups list from LDAP");
          }
      }
    
    protected abstract List<Map<String,List<Object>>> fetchGroupsList(LdapDomain domain) throws PssInternalException;
    
    @Override
    public LdapGroupsIfc loadAll() throws PssInternalException
      {
        LdapGroupsIfc groups = LdapGroupsFactory.getGroupsApi();
        for (LdapDomain domain : LdapDomains.loadAll().getList())
          {
            groups.getList().addAll(LdapGroupsFactory.getGroupsApi().loadByDomain(domain).getList());
          }
        
        return groups;
      }

    @Override
    public List<LdapGroup> getList()
      {
        return m_ldapGroups;
      }

    @Override
    public Map<String, LdapGroup> getMap()
      {
        // Keyed by qualified group name; when two groups share a name, only the later one is kept.
        Map<String, LdapGroup> groupsMap = new HashMap<String, LdapGroup>();
        for (LdapGroup group : m_ldapGroups)
            groupsMap.put(group.getGroupName(), group);
        
        return groupsMap;
      }
   }
