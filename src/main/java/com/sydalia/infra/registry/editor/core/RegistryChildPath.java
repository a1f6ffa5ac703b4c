/*
 * Splits an editor path that ends with " (n)" into the base registry path and child index n, the
 * naming GetRegistryFiles gives repeated child elements. Example: "/registry/a/b (2)" yields index
 * 2 and the path built from "/registry/a/b". Without a suffix the index is 0.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.shared.registry.RegistryUtils;

public class RegistryChildPath
{
    private int m_childIndex;
    private String m_path;

    public static final String OPEN_BRACKETS = " (";
    public static final String CLOSE_BRACKETS = ")";

    public RegistryChildPath(String path)
    {
        int startBracket = path.indexOf(OPEN_BRACKETS);
        int childIndex = 0;
        if(startBracket > -1 && path.endsWith(CLOSE_BRACKETS))
        {
            // The first " (" in the path is used, and the text from there up to the final ")" must
            // be an integer, otherwise parseInt throws NumberFormatException.
            childIndex = Integer.parseInt(path.substring(startBracket+2, path.length()-1));
            path = path.substring(0, startBracket);
        }
        m_path = RegistryUtils.convertToValidRegistryPath(path);
        m_childIndex = childIndex;
    }

    public int getChildIndex()
    {
        return m_childIndex;
    }

    public String getPath()
    {
        return m_path;
    }
}
