/*
 * Turns one LDAP group entry, given as a map from attribute name to values, into a
 * domain-qualified group name plus a list of user-group links. There is one link per member that
 * resolves to a login id. Each member DN is looked up again through LDAPServices to read its login
 * attribute. LdapGroupsAbstract keeps the group only when isMissingIdentifiers is false.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.infra.login.ldap.LdapLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LdapGroup
  {
     private String m_groupName;
     private String m_groupClass;
     private List<LdapUserGroup> m_userGroups;
     
     public LdapGroup(Map<String,List<Object>> group, LdapDomain domain) throws PssInternalException
       {
         m_groupName = domain.getNameWithDomainName(LDAPServices.getStringAtttribute(group,LDAPServices.getLdapGroupsNameAttribute(),false));
         m_groupClass = LDAPServices.getStringAtttribute(group,"objectClass",false);
         
         // A null member list is passed on and kept as null by loadMembers, which marks the group
         // as missing identifiers.
         List<Object> members = LDAPServices.getListAtttribute(group,LDAPServices.getLdapGroupsMembersAttribute(),false);
         if (members != null)
            LdapLogger.getLogger().finer("Number of members for Group - " + m_groupName + " is " + members.size());
         loadMembers (members,domain);
       }
     
     @Override
     public String toString()
       {
         StringBuffer sb = new StringBuffer();
         sb.append("LdapGroup - ").append(m_groupName).append(" (").append(m_userGroups).append(")");
         return sb.toString();
       }

     private void loadMembers(List<Object> members, LdapDomain domain) throws PssInternalException
       {
         if (members == null)
           {
             m_userGroups = null;
             return;
           }
         
         m_userGroups = new LinkedList<LdapUserGroup>();
         // Each member is handled on its own: a failed lookup is logged and skipped, and a member
         // without a login attribute is left out without a log line.
         for (Object memberDNO : members)
             {
               String memberDN = (String)memberDNO;
               try
               {
                 String userLogin = LDAPServices.getStringAtttribute(LDAPServices.getAttributesMap(memberDN),LDAPServices.getLdapUserLoginAttribute(),false);
                 if (userLogin != null)
                   {
                     // When LDAP is not case-sensitive, the login is lowercased, and the qualified
                     // name is lowercased again so the domain part matches too: domain "CORP" and
                     // login "JDoe" give "corp\jdoe". The group name itself keeps its case.
                     if (!LDAPServices.isUseCaseSensitiv())
                        userLogin = EnhancedString.lower(userLogin);

                     LdapUserGroup userGroup = new LdapUserGroup(LDAPServices.isUseCaseSensitiv() ? domain.getNameWithDomainName(userLogin) : EnhancedString.lower(domain.getNameWithDomainName(userLogin)),m_groupName);
                     m_userGroups.add(userGroup);
                   }
               }
               catch (Exception e)
               {
                 LdapLogger.getLogger().fine("Error loading member - " + memberDN + " of group " + m_groupName);
               }
             }
         
         
       }

    public String getGroupName()
      {
        return m_groupName;
      }

    public void setGroupName(String groupName)
      {
        m_groupName = groupName;
      }

    public String getGroupClass()
      {
        return m_groupClass;
      }

    public void setGroupClass(String groupClass)
      {
        m_groupClass = groupClass;
      }

    public List<LdapUserGroup> getUserGroups()
      {
        return m_userGroups;
      }

    public void setUserGroups(List<LdapUserGroup> userGroups)
      {
        m_userGroups = userGroups;
      }
   
    /**
     * True when the name or the member list is null; an empty member list does not count as
     * missing.
     */
    public boolean isMissingIdentifiers()
      {
        if (m_groupName != null && m_userGroups != null)
           return false;
        
        return true;
    
      }
  }
