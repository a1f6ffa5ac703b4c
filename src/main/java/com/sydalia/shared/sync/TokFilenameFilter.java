/*
 * Accepts a file when its lowercased name ends with the suffix and, unless the prefix is the empty
 * string, starts with the prefix; "Sync.XML" passes a ".xml" suffix.
 */
package com.sydalia.shared.sync;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FilenameFilter;

class TokFilenameFilter implements FilenameFilter
{

    private String starter;
    private String ender;

    public TokFilenameFilter(String _starter, String _ender)
    {
        starter = _starter;
        ender = _ender;
    }

    public boolean accept(File dir, String name)
    {
        String lowerName = EnhancedString.lower(name);
        if ((starter.equals("") || lowerName.startsWith(starter)) && lowerName.endsWith(ender))
            return true;
        return false;
    }
}
