/*
 * Accepts a file name when it starts with the prefix, ends with the suffix or contains the infix;
 * one match is enough, and null patterns are skipped. When directories are included, any directory
 * passes before the patterns are checked. Without case sensitivity, the name is lowercased on each
 * call.
 */
package com.sydalia.shared.util.files;

import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FilenameFilter;

public class FilesEnumeratorFilter implements FilenameFilter
{

    private String m_prefix;
    private String m_infix;
    private String m_suffix;
    private boolean m_caseSensitive;
    private boolean m_includeDirs = false;
    
    
    public FilesEnumeratorFilter(String prefix, String infix, String suffix, boolean isCaseSensitive, boolean isIncludeDirs)
    {
    	m_infix = infix;
    	m_prefix = prefix;
    	m_suffix = suffix;
    	m_caseSensitive = isCaseSensitive;
    	m_includeDirs = isIncludeDirs;
    }

	@Override
	public boolean accept(File dir, String name)
	{
		 if(m_includeDirs)
		 {
			if (new File(dir.toString() + "/" + name).isDirectory())
			{
				return true;
			}
		 }
		// Each pattern field is also lowercased in place on first use, so later calls compare
		// lowercase patterns.
		if(!m_caseSensitive)
			name = EnhancedString.lower(name);
		if(m_prefix!=null)
		{
			if(!m_caseSensitive)
				m_prefix = EnhancedString.lower(m_prefix);
			if(name.startsWith(m_prefix))
				return true;
		}
		
		if(m_suffix!=null)
		{
			if(!m_caseSensitive)
				m_suffix = EnhancedString.lower(m_suffix);
			// For example, "Report.TXT" with suffix ".txt" and case sensitivity off becomes
			// "report.txt" and is accepted here.
			if(name.endsWith(m_suffix))
				return true;
		}
		
		if(m_infix!=null)
		{
			if(!m_caseSensitive)
				m_infix = EnhancedString.lower(m_infix);
			
			if(name.indexOf(m_infix)!=-1)
				return true;
		}
		// Reached when no pattern matched; with all three patterns null, only directories (if
		// included) pass.
		return false;
	}

}
