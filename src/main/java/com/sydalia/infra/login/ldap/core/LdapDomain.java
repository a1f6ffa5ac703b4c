/*
 * Holds one LDAP domain's configuration: its name, the users-root, groups-root and root-group DN
 * lists, and whether logins are qualified with the domain name. The root getters reject a null or
 * empty list with PssInternalException that names the missing setting, so callers get either a
 * non-empty list or an error. getNameWithDomainName is how group and member names gain their
 * domain prefix.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.exception.PssInternalException;

import java.util.List;

public class LdapDomain 
  {
    /**
     * A single backslash; the Java literal escapes it.
     */
    public static final String DOMAIN_SEPERATOR = "\\";
    private String m_domainName;
    private List<String> m_domainUsersRoot;
    private List<String> m_domainGroupsRoot;
    private List<String> m_domainRootGroup;
    /**
     * Defaults to true; LdapDomains.loadAll overrides it only when exactly one domain is
     * configured.
     */
    private boolean m_useDomainInLogin = true;
    
    public LdapDomain(String name, List<String> usersRoot, List<String> groupsRoot, List<String> rootGroup)
    {
      m_domainName = name;
      m_domainUsersRoot = usersRoot;
      m_domainGroupsRoot = groupsRoot;
      m_domainRootGroup = rootGroup;
    }
    
    @Override
    public String toString()
      {
        StringBuffer sb = new StringBuffer();
        sb.append("Domain name - ").append(m_domainName);
        // A null root group makes the description show the users and groups roots; otherwise only
        // the root group is shown.
        if (m_domainRootGroup == null)
          {
            sb.append(" Users root - ").append(m_domainUsersRoot);
            sb.append(" Groups root - ").append(m_domainGroupsRoot);
          }
        else
          sb.append(" Root group - ").append(m_domainRootGroup);
       
        return sb.toString();
      }
    
    public String getDomainName() 
      {
        return m_domainName;
      }

    /**
     * With the flag on, domain "CORP" and name "jdoe" give "CORP\jdoe"; with the flag off, the
     * name is returned unchanged.
     */
    public String getNameWithDomainName(String name)
      {
        if (isUseDomainInLogin())
           return m_domainName + DOMAIN_SEPERATOR + name;
        else
           return name;
      }
    
    public List<String> getDomainUsersRoot() throws PssInternalException
      {
        if (m_domainUsersRoot == null || m_domainUsersRoot.size() == 0)
           throw new PssInternalException ("users-root for domain '" + getDomainName() + "' was not configured");
        
        return m_domainUsersRoot;
      }
    
    public List<String> getDomainGroupsRoot() throws PssInternalException
      {
        if (m_domainGroupsRoot == null || m_domainGroupsRoot.size() == 0)
           throw new PssInternalException ("groups-root for domain '" + getDomainName() + "' was not configured");
        
        return m_domainGroupsRoot;
      }
    
    public List<String> getDomainRootGroup() throws PssInternalException
      {
        if (m_domainRootGroup == null || m_domainRootGroup.size() == 0)
           throw new PssInternalException ("root-group for domain '" + getDomainName() + "' was not configured");
        
        return m_domainRootGroup;
      }

    public boolean isUseDomainInLogin()
      {
        return m_useDomainInLogin;
      }

    public void setUseDomainInLogin(boolean domainInLogin)
      {
        m_useDomainInLogin = domainInLogin;
      }
  }
