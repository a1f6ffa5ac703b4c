package com.sydalia.infra.roles.core.component;

import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.types.ResourceTypeTechnology;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.LinkedList;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * One permission-guarded item, identified by a dot-separated key. Its access for a user depends on
 * its permission, its technology context and the external-authentication, standalone and Oracle
 * flags.
 */
public class I3PermissionComponent
{
    // member data
    //
    private String              m_key;
    private TechnologyContext   m_technologyContext;
    private Permission          m_permission;
    private String              m_externalAuthenticationIndicator;
    private boolean             m_disableInStandalone;
    private boolean             m_enableOnlyInOracle;
    
    
    // static fields
    //
    public static final String  KEY_DELIMITER                    = ".";
    private static final String ENABLED_ATTRIBUTE                = "enabled";
    

    /**
     * C'tor
     * 
     * @param permission
     * @param key
     * @param technologyContext
     * @param checkPartial
     * @param externalAuthenticationIndicator
     * @param disableInStandalone
     * @param enableOnlyInOracle
     * @throws PssInternalException
     */
    public I3PermissionComponent(Permission permission, String key, String technologyContext, boolean checkPartial, String externalAuthenticationIndicator, boolean disableInStandalone, boolean enableOnlyInOracle) throws PssInternalException
    {
        m_permission = permission;
        m_key = key;
        // The context string is parsed once, here. StringTokenizer does not accept a null string.
        m_technologyContext = new TechnologyContext(technologyContext, checkPartial);
        m_externalAuthenticationIndicator = externalAuthenticationIndicator;
        m_disableInStandalone = disableInStandalone;
        m_enableOnlyInOracle = enableOnlyInOracle;
    }
    
    
    /**
     * Equals
     * 
     * @param key
     * @return - T/F - this is the correct corresponding key
     */
    public boolean equals(String key)
    {
        // This overloads rather than overrides Object.equals, so only an explicit String argument
        // reaches this comparison.
        return m_key.equals(key);
    }
    
    
    /**
     * Permitted to user
     * 
     * @param user
     * @return - T/F
     * @throws PssInternalException
     */
    public boolean permittedToUserByPermission(User user) throws PssInternalException
    {
        // Ignores the technology context and every blocking flag.
        // permittedToUserByPermissionAndContext does the full check.
        return user.hasPermissionOnAnyResource(m_permission);
    }
    
    
    /**
     * Permitted on technologies
     * 
     * @param user               - user to check permission on
     * @return - T/F - user has right on any of the technologies of this component
     * @throws PssInternalException 
     */
    private boolean permittedOnTechnologies(User user) throws PssInternalException
    {
        // With "*" this is every technology resource, otherwise only the listed ones. An empty
        // list makes the method return false.
        LinkedList<Resource<?>> technologies = m_technologyContext.toTechnologyResources();
        for (Resource<?> resource : technologies)
        {
            // The partial flag is the same on every pass; it only picks which user check applies
            // to each technology.
            if (m_technologyContext.checkPartial())
            {
                if (user.hasPartialPermission(m_permission, resource))
                {
                    return true;
                }
            }
            else if (user.hasPermission(m_permission, resource))
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Block external application condition                                    <br>
     *                                                                         <br>
     * @throws PssInternalException                                            <br>
     */
    private boolean isBlockExternal(User user) throws PssInternalException
    {
        // if no ldap, authentication will always internally performed -> no need to block
        //
        if (!LDAPServices.isUsingLDAPManagment())
        {
            return false;
        }
        
        // if no indication is defined -> no need to block
        //
        if (m_externalAuthenticationIndicator == null)
        {
            return false;
        }
        
        // check if the request is for admin user and the indication is for only except admin -> no need to block
        //
        if (m_externalAuthenticationIndicator.equals("block_except_admin") && user.adminUser())
        {
            // Only this exact, case-sensitive value spares admins. Under LDAP, any other non-null
            // indicator blocks every user, admins included.
            return false;
        }
        
        // defred to block
        //
        return true;
    }
    

    /**
     * Permitted to user by some permission type and context
     * 
     * @param user
     * @return - T/F
     * @throws PssInternalException
     */
    public boolean permittedToUserByPermissionAndContext(User user) throws PssInternalException
    {
        // in case external authentication is prohibited -> block I3 calls by this permission component
        //
        if (isBlockExternal(user))
        {
            // Checked here as well as in setUserAccess, because this public method can be called
            // on its own.
            return false;
        }
        
        // if context is all the technologies - check only if the user has the permission on any resource
        //
        if (m_technologyContext.anyTechnology())
        {
            // check partial technology 
            //
            if (m_technologyContext.checkPartial())
            {
                // Partial check with "*": having the permission on any resource at all is enough.
                return user.hasPermissionOnAnyResource(m_permission);
            }
            else // if we want to check only specifed tech's and we need only to find one match;
                 // because we are in the * tech, all the user has to do is to have the permission 
                 // on any tech.
                 // no need to check tech by tech 
            {
                return user.hasPermissionByType(m_permission, ResourceTypeTechnology.getInstance());
            }
        }
        
        // if not use the defined context
        //
        return permittedOnTechnologies(user);
    }
    
    
    /**
     * Indicates if Oracle is installed anywhere
     * 
     * @return - T/F
     * @throws PssInternalException
     */
    private boolean isOracleInstalled() throws PssInternalException
    {
        // This class keeps no cached result, so each call repeats the registry lookup.
        if (RegisteredProductOracle.TYPE_FOCAL.isInstalledAnywhereInDb())
        {
            return true;
        }
        
        return false;
    }
    
    
    /**
     * Indicates if product is treated standalone
     * This condition reveived by ABSENCE of PW
     * 
     * @return - T/F
     * @throws PssInternalException
     */
    private boolean isStandalone() throws PssInternalException
    {
        // Standalone means PW is registered nowhere. Registering PW anywhere turns every
        // disable-in-standalone component back on.
        if (RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
        {
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Get key
     * 
     * @return - key
     */
    public String getKey()
    {
        return m_key;
    }
    
    
    /**
     * Get key as xml to the usr- enabled/ disabled
     * 
     * @param  user
     * @return - Element
     * @throws PssInternalException
     */
    public Element getKeyAsXmlForUser(User user) throws PssInternalException
    {
        // convert key to linear tree and append enabled/ disabled value at the end.
        //
        StringTokenizer keyTokenizer = new StringTokenizer(m_key, KEY_DELIMITER);
        // Example: key "a.b.c" gives <a><b><c enabled="..."/></b></a>. Each token becomes an
        // element name, so it must be a legal XML name or JDOM rejects it.
        return buildXmlKeyForUser(keyTokenizer, user);
    }
    
    
    /**
     * Build xml key with tree of one child for permission
     * 
     * @param  keyTokenizer
     * @param  user
     * @return - Element
     * @throws PssInternalException
     */
    private Element buildXmlKeyForUser(StringTokenizer keyTokenizer, User user) throws PssInternalException
    {
        // Recurses once per token. Only the innermost element, where no token remains, gets the
        // enabled attribute. An empty key yields null.
        Element current = null;
        if (keyTokenizer.hasMoreTokens())
        {
            current = new Element(keyTokenizer.nextToken());
            Element content = buildXmlKeyForUser(keyTokenizer, user);
            if (content != null)
            {
                // JDOM addContent returns the parent, so this hands back current holding its
                // single child chain.
                return current.addContent(content);
            }
            setUserAccess(current, user);
            return current;
        }
        
        return null;
    }
    
    
    /**
     * Set user access
     * 
     * @param permissionComponentKey
     * @param user
     */
    private void setUserAccess(Element permissionComponentKey, User user) throws PssInternalException
    {
        // Each of these three conditions forces enabled=false before the user's permission is
        // examined. The first one that matches ends the method, so later checks and their lookups
        // are skipped.
        if (isBlockExternal(user) == true)
        {
            permissionComponentKey.setAttribute(ENABLED_ATTRIBUTE, Boolean.toString(false));
            return;
        }
        if (m_disableInStandalone && isStandalone())
        {
            permissionComponentKey.setAttribute(ENABLED_ATTRIBUTE, Boolean.toString(false));
            return;
        }
        if (m_enableOnlyInOracle && !isOracleInstalled())
        {
            permissionComponentKey.setAttribute(ENABLED_ATTRIBUTE, Boolean.toString(false));
            return;
        }
        
        if (permittedToUserByPermissionAndContext(user))
        {
            permissionComponentKey.setAttribute(ENABLED_ATTRIBUTE, Boolean.toString(true));
        }
        else
        {
            permissionComponentKey.setAttribute(ENABLED_ATTRIBUTE, Boolean.toString(false));
        }
    }
}
