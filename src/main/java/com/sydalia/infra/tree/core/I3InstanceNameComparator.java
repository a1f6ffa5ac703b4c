/*
 * Sorts instances by name without regard to case, treating a null name as empty, and breaks ties
 * by numeric id so different instances with equal names still get a fixed order.
 */
package com.sydalia.infra.tree.core;

import java.util.Comparator;

/**
 * Orders instances by name, ignoring case, then by id.
 */
public class I3InstanceNameComparator implements Comparator<I3Instance>
{
    public int compare(I3Instance first, I3Instance second)
    {
        String firstName = first.getInstanceName() == null ? "" : first.getInstanceName();
        String secondName = second.getInstanceName() == null ? "" : second.getInstanceName();
        int result = firstName.compareToIgnoreCase(secondName);
        if (result != 0)
        {
            return result;
        }
        return Integer.compare(first.getId(), second.getId());
    }
}
