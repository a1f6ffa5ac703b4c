package com.sydalia.shared.util.roles.core.permissions.operations;

import com.sydalia.shared.util.roles.core.permissions.PermissionKey;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionType;

/**
 * Stands for every permission operation, so it can be combined with any type.
 */
public class PermissionOperationAny extends PermissionOperation {
    public PermissionOperationAny() {
        super(PermissionKey.ANY_TAG);
    }

    @Override
    public boolean isAssociatedWith(PermissionType permType) {
        return true;
    }
}
