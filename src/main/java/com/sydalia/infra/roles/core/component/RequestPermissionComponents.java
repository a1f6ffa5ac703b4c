/*
 * Builds request permission components from the requests section of the configuration. The base
 * class walks product, permission type and operation elements and calls addComponentsByPermission
 * once per operation. That method turns each request child into an I3PermissionComponent keyed by
 * its code attribute plus an optional type. The technology context falls back to the product
 * element name, and the partial, external authentication, standalone and Oracle flags come from
 * the base-class attribute helpers.
 */
package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.permissions.Permission;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class RequestPermissionComponents extends PermissionComponents
{
    // statics
    //
    public static final String  MESSAGE_CODE_ATTRIBUTE  = "code";
    public static final String  TYPE_ATTRIBUTE          = "type";
    
    
    /**
     * C'tor                            <br>
     *                                  <br>
     * @param allComponents
     * @throws PssInternalException
     */
    public RequestPermissionComponents(Element allComponents) throws PssInternalException
    {
        // Parsing runs inside the super constructor, so addComponentsByPermission is called before
        // this body finishes and may rely only on static fields.
        super(PermissionComponentType.REQUESTS, allComponents);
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
            Element requestPermissionComponent = (Element) permissionComponentsIterator.next();
            // A request without a code throws here; requests earlier in the same loop have already
            // been added.
            String key = buildKey(requestPermissionComponent);
            String technologyContext = getTechnologyContext(requestPermissionComponent, technologyCode);
            boolean checkPartial = getCheckPartial(requestPermissionComponent);
            String externalAuthenticationIndicator = getExternalAuthenticationIndicator(requestPermissionComponent, technologyCode);
            boolean disableInStandalone = getDisableInStandaloneIndicator(requestPermissionComponent);
            boolean enableOnlyInOracle = getEnableOnlyInOracleIndicator(requestPermissionComponent);
            // Resolving the technology context happens inside this constructor and can throw for
            // the whole parse.
            I3PermissionComponent i3permissionComponent = new I3PermissionComponent(permission, key, technologyContext, checkPartial, externalAuthenticationIndicator, disableInStandalone, enableOnlyInOracle);
            // A later request with the same key replaces the earlier component in the base map.
            addI3PermissionComponent(i3permissionComponent);
        }
    }
    
    
    /**
     * Build key
     * @param request 
     *               <br>
     * @return String
     */
    private String buildKey(Element request) throws PssInternalException
    {
        String messageCode = request.getAttributeValue(MESSAGE_CODE_ATTRIBUTE);
        if (messageCode == null)
        {
            // The exception propagates out of the constructor, so one missing code aborts building
            // the whole requests set.
            InfraException e = new InfraException(17801, "missing attribute '" + MESSAGE_CODE_ATTRIBUTE + "' in request");
            e.setParameter("code-attribute", MESSAGE_CODE_ATTRIBUTE);
            throw e;
        }
        String type = request.getAttributeValue(TYPE_ATTRIBUTE);
        String key = messageCode;
        if (type != null)
        {
            // For code "A12" and type "x" the key is "A12.x"; the dot matches KEY_DELIMITER, so
            // getKeyAsXmlForUser splits it into nested elements A12 then x.
            key += '.' + type;
        }
        
        return key;
    }
}
