package com.sydalia.shared.util.roles.core.permissions.types;

import com.sydalia.shared.util.roles.core.permissions.PermissionKey;

/**
 * Stands for every permission type. It is never stored in the database.
 */
public class PermissionTypeAny extends PermissionType {
    public PermissionTypeAny() {
        super(PermissionKey.ANY_TAG);
    }
}
