/*
 * Loads every per-language resource file of one update from a folder, keyed by language, and hands
 * each file's work to its UpdateResourcesPerLanguage. XML output uses one language, chosen with
 * fallbacks, while saving and integrating run over every loaded language. The constructor refuses
 * a folder with no matching file, so the map is never empty afterwards, which getLanguageResource
 * and getProduct rely on.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.server.ServersWithUpdates;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class UpdateResources {

	//------------------------
	// fields
	//------------------------

	public static final String RESOURCE_FILE_PREFIX = "resources_";
	/**
	 * The dots are regex wildcards, so the lowercased name must be the prefix, any three
	 * characters, then "xml"; "resources_en.xml" matches as "en." plus "xml".
	 */
	public static final String RESOURCE_FILE_PATTERN = RESOURCE_FILE_PREFIX + "...xml";

	/**
	 * At most one entry per language; a second file parsing to the same language replaces the
	 * first.
	 */
	private HashMap<UiLanguage,UpdateResourcesPerLanguage> m_languages;

	//------------------------
	// construction
	//------------------------

	public UpdateResources(String path) throws PssInternalException {
		m_languages = new HashMap<UiLanguage,UpdateResourcesPerLanguage>();

		boolean found = false;
		File folder = new File(path);
		for(File file: folder.listFiles()){
			// Lowercasing makes "Resources_EN.XML" match too.
			if (EnhancedString.lower(file.getName()).matches(RESOURCE_FILE_PATTERN)){
				UpdateResourcesPerLanguage perLanguage = new UpdateResourcesPerLanguage(file);
				m_languages.put(perLanguage.getLanguage(), perLanguage);
				found = true;
			}
		}

		// Leaving the map empty would make the fallback and getProduct fail later on an empty
		// iterator.
		if (! found){
			throw new InfraException(null,"resources files missing for update " + path);
		}
	}


	//------------------------
	// xml
	//------------------------

	public Element toXml(UiLanguage language, boolean isFileCreation,UpdateId id) throws PssInternalException{
		UpdateResourcesPerLanguage perLanguage = getLanguageResource(language);
		return perLanguage.toXml(language, isFileCreation, id);
	}

	//------------------------
	// save
	//------------------------

	public void save(String folder, UpdateId id) throws PssInternalException {
		for(UpdateResourcesPerLanguage perLanguage: m_languages.values()){
			perLanguage.save(folder,id);
		}
	}

	//------------------------
	// integrate
	//------------------------

	public void integrateToResources(ServersWithUpdates servers) throws PssInternalException {
		for(UpdateResourcesPerLanguage perLanguage: m_languages.values()){
			perLanguage.integrateToResources(servers);
		}
	}

	//------------------------
	// getters
	//------------------------

	public UpdateResourcesPerLanguage getLanguageResource(UiLanguage language) {
		// Falls back from the requested language to UiLanguage.DEFAULT, then to whichever entry
		// the HashMap yields first, so it returns null only if the map is empty.
		UpdateResourcesPerLanguage perLanguage = m_languages.get(language);

		// default
		if (perLanguage == null){
			perLanguage = m_languages.get(UiLanguage.DEFAULT);
		}

		// first
		if (perLanguage == null){
			perLanguage = m_languages.values().iterator().next();
		}

		return perLanguage;
	}

	public ProductCode getProduct(){
		// Reads the product from an arbitrary entry, since HashMap order is unspecified.
		return m_languages.values().iterator().next().getProduct();
	}
}
