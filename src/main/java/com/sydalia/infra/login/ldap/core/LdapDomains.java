/*
 * Builds the list of LDAP domains from the registry's domains tree, one LdapDomain per child
 * element. It rejects the configuration when two domains share a name. Each child supplies a
 * domain-name plus any number of users-root, groups-root and root-group elements. Lookup by name
 * goes through getDomain.
 */
package com.sydalia.infra.login.ldap.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

public class LdapDomains
  {
      private LinkedList<LdapDomain> m_ldapDomains = new  LinkedList<LdapDomain>();
    
      public static LdapDomains loadAll() throws PssInternalException
        {
          LdapDomains domains = new LdapDomains();
          Element domainsElm = QuickRegistry.getTree("/registry/products/infrastructure/login/ldap/domains");
          for (Object domainObj : domainsElm.getChildren())
            {
              Element domain = (Element)domainObj;
            
              domains.m_ldapDomains.add(new LdapDomain(domain.getChildText("domain-name"), getDomainRootsGroups(domain,"users-root"), getDomainRootsGroups(domain, "groups-root"), getDomainRootsGroups(domain, "root-group")));
            }
          
          // The registry flag applies only when there is a single domain; with two or more, each
          // domain keeps the default of true and names stay domain-qualified.
          boolean useDomainInLogin = QuickRegistry.getValueBoolean("/registry/products/infrastructure/login/ldap/use-domain-in-login");
          if (domains.m_ldapDomains.size() == 1) 
             domains.m_ldapDomains.getFirst().setUseDomainInLogin(useDomainInLogin);
          
          verifyDomains(domains.m_ldapDomains);
          return domains;
        }
      
      /**
       * Collects the text of every child with the given name in document order; returns an empty
       * list, not null, when there are none.
       */
      private static List<String> getDomainRootsGroups(Element domain, String elementName)
        {
          List<String> roots = new ArrayList<String>();
          List rootsElements = domain.getChildren(elementName);
          for (Object root : rootsElements)
              roots.add(((Element)root).getText());
          
          return roots;
        }
      
      /**
       * For each domain, counts how many entries share its name, itself included; a second hit
       * throws. Names are compared exactly, so "Corp" and "corp" pass as distinct. The cost grows
       * with the square of the domain count.
       */
      private static void verifyDomains(LinkedList<LdapDomain> domains) throws PssInternalException
        {
          
          for (LdapDomain domain : domains)
            {
              int count = 0;
              
              for (LdapDomain domainTest : domains)
                  if (domain.getDomainName().equals(domainTest.getDomainName()))
                      if (++count > 1)
                         throw new InfraException(null,"LDAP confiuration has duplicate domain names - " + domain.getDomainName());
                  
            }
          
        }

    
      public LinkedList<LdapDomain> getList()
        {
          return m_ldapDomains;
        }
      
      /**
       * Returns the first domain with exactly this name, or null when none matches.
       */
      public LdapDomain getDomain(String domainName)
        {
          for (LdapDomain domain : m_ldapDomains)
             if (domain.getDomainName().equals(domainName))
                return domain;
          
          return null;
        }
  }
