/*
 * Defines the two permission component kinds, ui and requests, as I3Enum constants;
 * PermissionComponents picks the configuration child element named by a constant's toString() and
 * parses only that section.
 */
package com.sydalia.infra.roles.core.component;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.enums.base.I3Enum;

public class PermissionComponentType extends I3Enum
{

    private PermissionComponentType(String value)
    {
        super(PermissionComponentType.class, value);
    }

    /**
     * Looks the constant up by its value string through the I3Enum base registry.
     */
    static public PermissionComponentType getPermissionComponentByValue(String value) throws PssInternalException
    {
        return (PermissionComponentType) getEnumByValue(PermissionComponentType.class, value);
    }
    
    public static final PermissionComponentType UI                = new PermissionComponentType("ui");
    public static final PermissionComponentType REQUESTS          = new PermissionComponentType("requests");
}
