package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.permissions.PermissionsFactory;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * Loads components from XML laid out as type / product / permission type / operation / components,
 * keyed by component key. Subclasses decide how an operation's children become components.
 */
public abstract class PermissionComponents
{
    // member data
    //
    private PermissionComponentType                 m_permissionComponentType;
    private HashMap<String, I3PermissionComponent>  m_i3PermissionComponents = new HashMap<String, I3PermissionComponent>();
    
    
    // static fields
    //
    public static final String TECHNOLOGY_CONTEXT_ATTRIBUTE                 = "technology-context";
    public static final String CHCECK_PARTIAL_ATTRIBUTE                     = "check-partial";
    
    
    /**
     * Set components by permission
     * 
     * @param permission
     * @param permissionComponents
     * @param technologyCode
     * @throws PssInternalException
     */
    protected abstract void addComponentsByPermission(Permission permission, List<?> permissionComponents, String technologyCode) throws PssInternalException;
    
    
    /**
     * C'tor
     * 
     * @param permissionComponentType
     * @param allComponents
     * @throws PssInternalException 
     */
    public PermissionComponents(PermissionComponentType permissionComponentType, Element allComponents) throws PssInternalException
    {
        m_permissionComponentType = permissionComponentType;
        // The subclass addComponentsByPermission runs from inside this constructor, before any
        // subclass instance field initialisers. Overrides must not rely on such fields.
        Element typeComponents = allComponents.getChild(m_permissionComponentType.toString());
        // set components by type
        //
        setComponentsByType(typeComponents);
    }
    
    
    /**
     * Set components by type 
     * 
     * @param typeComponents
     * @throws PssInternalException
     */
    private void setComponentsByType(Element typeComponents) throws PssInternalException
    {
        // in case no permission exist for this type
        //
        if (typeComponents == null)
        {
            return;
        }
        
        Iterator<?> productsIterator = typeComponents.getChildren().iterator();
        while (productsIterator.hasNext())
        {
            Element productPermissions = (Element) productsIterator.next();
            setComponentsByProduct(productPermissions);
        }
    }
    
    
    /**
     * Set components by product
     * 
     * @param productPermissions
     * @throws PssInternalException
     */
    private void setComponentsByProduct(Element productPermissions) throws PssInternalException
    {
        // set product code
        //
        String technologyCode = productPermissions.getName();
       // The product element name becomes the default technology context for every component below
       // it.
       List<?> permissionTypes = productPermissions.getChildren();
        
        Iterator<?> permissionsIterator = permissionTypes.iterator();
        while (permissionsIterator.hasNext())
        {
            // Permission type names are upper-cased before reaching PermissionsFactory; operation
            // element names are passed as written.
            Element permissionTypeComponents = (Element) permissionsIterator.next();
            // get permission type
            //
            String permissionType = EnhancedString.upper(permissionTypeComponents.getName());
            // get permissions per type
            //
            setComponentsByPermission(permissionType, technologyCode, permissionTypeComponents);
        }
    }
    
    
    /**
     * Set components by permission
     * 
     * @param permissionType
     * @param technologyCode
     * @param permissionTypeComponents
     * @throws PssInternalException 
     */
    private void setComponentsByPermission(String permissionType, String technologyCode, Element permissionTypeComponents) throws PssInternalException
    {
        // get permission operations
        //
        for (Object operation : permissionTypeComponents.getChildren())
        {
            Element operationElement = (Element) operation;
            Permission permission = PermissionsFactory.produce(permissionType, operationElement.getName());
            // Each operation's children are handed to the subclass, which turns them into
            // components under this one permission.
            addComponentsByPermission(permission, operationElement.getChildren(), technologyCode);
        }
    }
    
    
    /**
     * Add i3 permission component to the list
     * 
     * @param i3PermissionComponent
     */
    protected void addI3PermissionComponent(I3PermissionComponent i3PermissionComponent)
    {
        // Keys must be unique across the whole type. A later component with the same key replaces
        // the earlier one without notice.
        m_i3PermissionComponents.put(i3PermissionComponent.getKey(), i3PermissionComponent);
    }
    
    
    /**
     * Get technology context
     * 
     * @param permissionComponent
     * @param defaultTechnologyCode
     * @return - String
     */
    protected String getTechnologyContext(Element permissionComponent, String defaultTechnologyCode)
    {
        String technologyContext = permissionComponent.getAttributeValue(TECHNOLOGY_CONTEXT_ATTRIBUTE);
        if (technologyContext != null)
        {
            // An explicit technology-context attribute overrides the product default, for example
            // a ';'-separated list or "*".
            return technologyContext;

        }

        return defaultTechnologyCode;
    }
    
    
    /**
     * Get check partial
     * 
     * @param permissionComponent
     * @return - T/F
     */
    protected boolean getCheckPartial(Element permissionComponent)
    {
        String checkPartial = permissionComponent.getAttributeValue(CHCECK_PARTIAL_ATTRIBUTE);
        if (checkPartial != null)
        {
            // parseBoolean gives true only for "true" in any case; "yes" or "1" give false. The
            // two flag getters below behave the same way.
            return Boolean.parseBoolean(checkPartial);
        }
        
        return false;
    }
    
    
    /**
     * Get external authentication indicator
     * 
     * @param permissionComponent
     * @param defaultTechnologyCode
     * @return - String
     */
    protected String getExternalAuthenticationIndicator(Element permissionComponent, String defaultTechnologyCode)
    {
        String externalAuthInd = permissionComponent.getAttributeValue("external-authentication");
        if (externalAuthInd != null)
        {
            return externalAuthInd;
        }
        
        return null;
    }
    
    
    /**
     * Get disable in standalone indicator
     * 
     * @param permissionComponent
     * @return - T/F
     */
    protected boolean getDisableInStandaloneIndicator(Element permissionComponent)
    {
        String disable = permissionComponent.getAttributeValue("disable-in-standalone");
        if (disable != null)
        {
            return Boolean.parseBoolean(disable);
        }
        
        return false;
    }
    
    
    
    /**
     * Get enable only in oracle indicator
     * 
     * @param permissionComponent
     * @return - T/F
     */
    protected boolean getEnableOnlyInOracleIndicator(Element permissionComponent)
    {
        String enable = permissionComponent.getAttributeValue("enable-only-in-oracle");
        if (enable != null)
        {
            return Boolean.parseBoolean(enable);
        }
        
        return false;
    }
    
    
    /**
     * Get i3 permission component by key
     * 
     * @param key
     * @return - I3PermissionComponent
     */
    public I3PermissionComponent get(String key)
    {
        // Returns null for an unknown key.
        return m_i3PermissionComponents.get(key);
    }
    
    
    /**
     * Sort all I3PermissionComponents by identifier
     * 
     * @return - LinkedList<I3PermissionComponent>
     */
    protected LinkedList<I3PermissionComponent> sortByIdentifier()
    {
        // copy the components into a new list and sort it, the map itself stays untouched
        LinkedList<I3PermissionComponent> i3PermissionComponents = new LinkedList<I3PermissionComponent>(m_i3PermissionComponents.values());
        Collections.sort(i3PermissionComponents, new I3PermissionComponentComparator());
        
        return i3PermissionComponents;
    }
}
