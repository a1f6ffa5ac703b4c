package com.sydalia.infra.login.ldap.core;

/**
 * One membership found in LDAP: a user (domain-qualified login) in a group (domain-qualified
 * name). The sync turns each pair into an I3 user-role link.
 */
public class LdapUserGroup
  {
     private String m_userName;
     private String m_groupName;

     public LdapUserGroup(String userName, String groupName)
       {
         m_userName = userName;
         m_groupName = groupName;
       }

     public String getUserName()
       {
         return m_userName;
       }

     public String getGroupName()
       {
         return m_groupName;
       }

     @Override
     public String toString()
       {
         return m_userName + "-" + m_groupName;
       }
  }
