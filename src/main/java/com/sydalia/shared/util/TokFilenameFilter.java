/*
 * Accepts a file name when it begins with a given prefix and ends with a given suffix, passing the
 * name through EnhancedString.lower first unless case sensitivity was asked for.
 */
package com.sydalia.shared.util;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FilenameFilter;

class TokFilenameFilter implements FilenameFilter
{
	// members
	private String starter, ender;
	private boolean isCaseSensitive;


	/**
	 * Constructor
	 */
	public TokFilenameFilter(String _starter, String _ender)
	{
		starter = _starter;
		ender   = _ender;
		isCaseSensitive = false;
	}


	/**
	 * Constructor
	 */
	public TokFilenameFilter(String _starter, String _ender, boolean _isCaseSensitive)
	{
		starter = _starter;
		ender   = _ender;
		isCaseSensitive  = _isCaseSensitive;
	}


	/**
	 * Method that checks whether the filename is okay
	 * Implements FilenameFilter.accept from superclass
	 */
	public boolean accept(File dir, String name)
	{
        String lowerName = null;
        
        // Only the name is transformed, and starter and ender are compared exactly as given, so in
        // the default mode they must already be in the transformed case to match.
        if (!isCaseSensitive) 
            lowerName = EnhancedString.lower(name);
        else 
            lowerName = name;
        
        if ((starter.equals("") || lowerName.startsWith(starter)) && lowerName.endsWith(ender))
        {
			return(true);
		}

		return(false);
	}
}
