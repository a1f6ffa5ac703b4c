package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.roles.core.users.User;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Element;

/**
 * UI components: each operation child is a tree whose leaves become components. Each key is the
 * dot-joined element names from that child down to the leaf.
 */
public class UiPermissionComponents extends PermissionComponents
{
    private static final String DELIMITER = ".";


    /**
     * C'tor
     * 
     * @param allComponents 
     * @throws PssInternalException 
     */
    public UiPermissionComponents(Element allComponents) throws PssInternalException
    {
        super(PermissionComponentType.UI, allComponents);
    }
    
    
    /** 
     * @see com.sydalia.infra.roles.core.component.PermissionComponents#addComponentsByPermission(com.sydalia.shared.util.roles.core.permissions.Permission, java.util.List, java.lang.String)
     */
    @Override
    protected void addComponentsByPermission(Permission permission, List<?> permissionComponents, String technologyCode) throws PssInternalException
    {
        Iterator<?> permissionComponentsIterator = permissionComponents.iterator();
        while (permissionComponentsIterator.hasNext())
        {
            Element uiPermissionComponents = (Element) permissionComponentsIterator.next();
            addI3PermissionComponents(permission, uiPermissionComponents, technologyCode);
        }
    }
    
    
    /**
     * Add I3 permission components
     * 
     * @param permission
     * @param uiPermissionComponents
     * @param technologyCode
     * @throws PssInternalException
     */
    private void addI3PermissionComponents(Permission permission, Element uiPermissionComponents, String technologyCode) throws PssInternalException
    {
        // The empty prefix makes the top element's own name the first key part.
        buildI3PermissionComponentsFromTree(permission, uiPermissionComponents, "", technologyCode);
    }
    

    /**
     * Build i3 permission components
     * 
     * @param permission
     * @param uiPermissionComponents
     * @param subIdentifier
     * @param technologyCode
     * @throws PssInternalException
     */
    private void buildI3PermissionComponentsFromTree(Permission permission, Element uiPermissionComponents, String subIdentifier, String technologyCode) throws PssInternalException
    {
        List<?> subIdentifiers = uiPermissionComponents.getChildren();
        // Inner nodes only extend the prefix; their attributes are never read. Example:
        // <screen><tab><ok/><cancel/></tab></screen> gives "screen.tab.ok" and
        // "screen.tab.cancel".
        if (subIdentifiers != null && !subIdentifiers.isEmpty())
        {
            Iterator<?> subIdentifiersIterator = subIdentifiers.iterator();
            while (subIdentifiersIterator.hasNext())
            {
                buildI3PermissionComponentsFromTree(permission, (Element) subIdentifiersIterator.next(), getIdentifier(subIdentifier, uiPermissionComponents.getName()), technologyCode);
            }
            return;
        }
        else
        {
            // leaf scenario        
            String identifier = getIdentifier(subIdentifier, uiPermissionComponents.getName());
            // Only the leaf's own attributes decide the context, the partial check and the flags.
            String technologyContext = getTechnologyContext(uiPermissionComponents, technologyCode);
            boolean checkPartial = getCheckPartial(uiPermissionComponents);
            String externalAuthenticationIndicator = getExternalAuthenticationIndicator(uiPermissionComponents, technologyCode);
            boolean disableInStandalone = getDisableInStandaloneIndicator(uiPermissionComponents);
            boolean enableOnlyInOracle = getEnableOnlyInOracleIndicator(uiPermissionComponents);
            I3PermissionComponent i3permissionComponent = new I3PermissionComponent(permission, identifier, technologyContext, checkPartial, externalAuthenticationIndicator, disableInStandalone, enableOnlyInOracle);
            addI3PermissionComponent(i3permissionComponent);
        }
    }
    
    
    /**
     * Get identifier from sub identifier words construction
     * 
     * @param subIdentifier
     * @param lastIdentifierPart
     * @return - String
     */
    private String getIdentifier(String subIdentifier, String lastIdentifierPart)
    {
        // Null and empty prefixes both mean top level, so no leading '.' appears.
        if (subIdentifier == null || subIdentifier.equals(""))
        {
            return lastIdentifierPart;
        }
        else
        {
            return subIdentifier + DELIMITER + lastIdentifierPart;
        }
    }
    
    
    /**
     * Get permissions maps for user
     * 
     * @param user
     * @return - Element
     * @throws PssInternalException
     */
    public Element getPermissionsMapsForUser(User user) throws PssInternalException
    {
        // create the root of the resource permissions map(s)
        //
        Element permissionsMaps = new Element("permissions-maps");
        
        // sort all the i3PermissionComponent by their own identifier.
        // this is necessary for the permission resource maps tree builder.
        //
        LinkedList<I3PermissionComponent> sortedPermissionComponents = sortByIdentifier();
        
        // iterate over all the i3PermissionComponent for the specific type
        // get them as xml with attribute that indicates if the user has the permission
        // or not, add the permission component according to its full identifier
        //
        Iterator<I3PermissionComponent> permissionComponentsIterator = sortedPermissionComponents.iterator();
        while (permissionComponentsIterator.hasNext())
        {
            I3PermissionComponent i3PermissionComponent = permissionComponentsIterator.next();
            Element keyWithAccess = i3PermissionComponent.getKeyAsXmlForUser(user);
            addToMap(permissionsMaps, keyWithAccess);
        }
        
        // Rebuilt on each call, so user access reflects the state at call time.
        return permissionsMaps;
    }
    
    
    /**
     * Add to map
     * 
     * @param permissionsMaps
     * @param keyWithAccess
     * @throws PssInternalException
     */
    private void addToMap(Element permissionsMaps, Element keyWithAccess) throws PssInternalException
    {
        // build the tree
        //
        Element mapBranch = getMatchedBranch(permissionsMaps, keyWithAccess, false);
        
        // check if no branch match at the current level and add a branch which if not exist
        //
        if (mapBranch == null)
        {
            // add the new branch at the current tree level
            //
            permissionsMaps.addContent(keyWithAccess.detach());
        }
        
        else // a map already exist -> move to the next branch within the key and add it its corresponding branch
        {
            // A matching branch already exists, so descend one level. Each key element built by
            // getKeyAsXmlForUser has at most one child. Example: after "a.b.c", adding "a.b.d"
            // matches a, then b, and attaches d beside c.
            Element nextKeyElement = (Element) keyWithAccess.getChildren().iterator().next();
            // At deeper levels the element still has its key parent. That is why the new-branch
            // path detaches it, since JDOM refuses to add an element that already has a parent.
            addToMap(mapBranch, nextKeyElement);
        }
    }
    

    /**
     * Get matched branch
     * 
     * @param permissionsMaps
     * @param keyWithAccess
     * @param mandatory - in case T -> there must be a matched branch
     * @return - Element
     * @throws PssInternalException
     */
    private Element getMatchedBranch(Element permissionsMaps, Element keyWithAccess, boolean mandatory) throws PssInternalException
    {
        // get the key start branch
        String keyBranchName = keyWithAccess.getName();
        
        Iterator<?> permissionsMapsIterator = permissionsMaps.getChildren().iterator();
        while (permissionsMapsIterator.hasNext())
        {
            Element permissionMapBranch = (Element) permissionsMapsIterator.next();
            String permissionBranchName = permissionMapBranch.getName();
            if (permissionBranchName.equals(keyBranchName))
            {
                // The first branch with an exactly equal name wins.
                return permissionMapBranch;
            }
        }
            
        // if we reach here it means we didnt find a mapping of resource with its child
        // but this meets the mandatory requirement -> throw exception
        //
        if (mandatory)
        {
            // Only reached with mandatory true. addToMap always passes false and gets null
            // instead.
            throw new InfraException(17802, "failed building permissions maps for user, invalid permission resource");
        }
        else // not mandatory to have a map
        {
            return null;
        }
    }
}
