package com.sydalia.autodiscovery.shared.util;

import java.util.Iterator;
import java.util.Set;

/**
 * Helpers on sets.
 */
public class SetUtils
{
    /**
     * Joins the elements in the set's iteration order with the delimiter between them.
     */
    public static String setToString(Set<?> set, String delimiter)
    {
        StringBuilder sb = new StringBuilder();
        if (set != null)
        {
            for (Iterator<?> iter = set.iterator(); iter.hasNext();)
            {
                sb.append(iter.next());
                if (iter.hasNext())
                {
                    sb.append(delimiter);
                }
            }
        }
        return sb.toString();
    }
}
