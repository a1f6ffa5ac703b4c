/*
 * Holds print options: whether only the environment level is printed, and a string of technology
 * codes excluded from tier printing.
 */
package com.sydalia.infra.sitemap.core;

import com.sydalia.infra.setup.core.types.TechnologyCode;

public class ApplicationsPrintData
{
	private boolean m_environmentLevelOnly;

	private String m_excludeTiers;

	public ApplicationsPrintData(boolean environmentLevelOnly,String excludeTiers)
	{
		m_environmentLevelOnly=environmentLevelOnly;
		m_excludeTiers=excludeTiers;
	}

	public boolean isEnvironmentLevelOnly()
	{
		return m_environmentLevelOnly;
	}

	public boolean isExcluded(TechnologyCode technologyCode)
	{
		// Matches "|code|" within the exclusion string, e.g. "|A|B|" excludes A and B.
		String search="|"+technologyCode+"|";
		if(m_excludeTiers.contains(search)) return true;
		return false;
	}
}
