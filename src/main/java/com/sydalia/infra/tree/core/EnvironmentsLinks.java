package com.sydalia.infra.tree.core;

import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * The environment links of one tree object, in load order; the first decides its app tier and
 * environment.
 */
public class EnvironmentsLinks extends LinkedList<EnvironmentLink>
{
    private static final long serialVersionUID = 1L;

    /**
     * The distinct environment names, comma separated in link order, as list filters split them.
     */
    public String getDisplayEnvironmentLinks()
    {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (EnvironmentLink link : this)
        {
            if (link.getEnvironmentName() != null)
            {
                names.add(link.getEnvironmentName());
            }
        }
        return String.join(", ", names);
    }
}
