package com.sydalia.infra.roles.core.component;

import java.util.Comparator;

/**
 * Orders permission components by their identifier (the key).
 */
public class I3PermissionComponentComparator implements Comparator<I3PermissionComponent>
{
    @Override
    public int compare(I3PermissionComponent first, I3PermissionComponent second)
    {
        return first.getKey().compareTo(second.getKey());
    }
}
