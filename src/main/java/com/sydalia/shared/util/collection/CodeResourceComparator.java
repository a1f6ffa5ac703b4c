/*
 * Orders Code values by their resource text in the language given at construction, so codes sort
 * by their translated descriptions rather than by their raw code strings.
 */
package com.sydalia.shared.util.collection;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Comparator;

public class CodeResourceComparator implements Comparator<Code>
{
    private UiLanguage m_language;
    
    public CodeResourceComparator(UiLanguage p_language)
    {
    	m_language = p_language;
    }

    @Override
    public int compare(Code p_code1, Code p_code2)
    {
    	try
    	{
    		return p_code1.getResourceTextSafe(m_language).compareTo(p_code2.getResourceTextSafe(m_language));
    	} catch (PssInternalException e)
    	{
    		// compare cannot throw the checked PssInternalException, so a failed text lookup makes
    		// the two codes count as equal instead.
    		return 0;
    	}
    }

}
