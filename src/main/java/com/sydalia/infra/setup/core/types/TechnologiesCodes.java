/*
 * Registry of technology codes keyed by code string, which can be merged from other registries and
 * queried by code or by display name. getTechnology passes the code through EnhancedString.upper
 * before looking it up. When that lookup finds nothing, getTechnologyDynamic builds an SDK
 * technology instead, without adding it to the map.
 */
package com.sydalia.infra.setup.core.types;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class TechnologiesCodes {
	private HashMap<String,TechnologyCode> m_codes = new HashMap<String,TechnologyCode>();

	public void add(TechnologyCode p_code) throws PssInternalException {
		// A later code with the same key replaces the earlier one.
		m_codes.put(p_code.getCode(), p_code);
	}
	
	public void add(TechnologiesCodes p_additionalCodes) {
		// Entries of the other registry overwrite entries here that share a key.
		m_codes.putAll(p_additionalCodes.m_codes);
	}
	
	public TechnologyCode getTechnology(String p_code, boolean p_mandatory) throws PssInternalException {
		TechnologyCode retTechnologyCode = m_codes.get(EnhancedString.upper(p_code));
		// Only the mandatory path throws; otherwise an unknown code returns null, the case
		// getTechnologyDynamic relies on.
		if (p_mandatory && (retTechnologyCode == null)) {
			String error = "invalid technology code ("+p_code+"). It should be one of "+new EnhancedSet<String>(m_codes.keySet()).toNiceString();
			throw new InfraException(null, error);
		}
		
		return retTechnologyCode;
	}
	
	
	public TechnologyCode getTechnologyDynamic(String p_code) throws PssInternalException {
		return getTechnologyDynamic(p_code, false);
	}
	
	public TechnologyCode getTechnologyDynamic(String p_code, boolean p_delayLoad) throws PssInternalException {
		TechnologyCode  retTechnologyCode = getTechnology(p_code,false);
		if (retTechnologyCode == null) {
			retTechnologyCode = new TechnologyCodeSdk(p_code, p_delayLoad);
		}
		return retTechnologyCode;
	}
	

	/** return by name alphabetical order */
	public LinkedList<TechnologyCode> getSortedByName(UiLanguage p_uiLanguage) throws PssInternalException {
		// Keyed by display text, so two technologies with the same text collapse into one entry,
		// the one HashMap iteration reaches last.
		HashMap<String,TechnologyCode> namedTechnologyCode = new HashMap<String, TechnologyCode>();
		for(TechnologyCode iter_technologyCode : m_codes.values()) 
		{
			namedTechnologyCode.put(iter_technologyCode.getResourceTextSafe(p_uiLanguage), iter_technologyCode);
		}
		LinkedList<String> sortedTechTextNames = new LinkedList<String>();
		sortedTechTextNames.addAll(namedTechnologyCode.keySet());
		Collections.sort(sortedTechTextNames);
		LinkedList<TechnologyCode> retTechnologyList = new LinkedList<TechnologyCode>();
		for(String iter_name : sortedTechTextNames) 
		{
			retTechnologyList.add(namedTechnologyCode.get(iter_name));
		}
		return retTechnologyList;
	}

	public Collection<TechnologyCode> getAll() throws PssInternalException {
		// This is the HashMap's live values view, so later add calls show up in it.
		return m_codes.values();
	}
	


}
