package com.sydalia.shared.util.license;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.lm.LCLogger;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class manages the cache for the license. 
 * The cache itself is a file (<code>PATH_PREFIX</code> - full path name) containing the XML
 * of the LC (<code>LC.toDocument()</code>) with added element 
 * with <code>ELEMENT_CACHE_CREATE</code> name and has a value which represents the 
 * date in which the cache is created from <code>new Date().getTime()</code>.
 *
 */
public class LCCache {
	
	private static final String ELEMENT_CACHE_CREATE = "cache-create-date";
	/**
	 * One day in milliseconds, 86,400,000, which fits in an int. Multiplying by ttlDays is done in
	 * long, so 2 days give 172,800,000.
	 */
	private static final long CACHE_TTL_FACTOR = 1000 * 60 * 60 * 24;
	
	/**
	 * The folder is resolved once, when the class loads.
	 */
	private static final String PATH_PREFIX = CommunicationRootFolder.getFullPath(
		"infra" + File.separator + "licenses" + File.separator);

	/**
	 * when creating another cache - we will be able to identify every cache line
	 */
	private String cacheKey;
	
	/**
	 * When set, the key becomes a suffix of every cache file name, so differently keyed caches do
	 * not overwrite each other.
	 */
	public void setKey(String key) {
		this.cacheKey = key;
	}

	/**
	 * validates the license with given remoteTime and saves it to the cache file if valid
	 * @param lc the license to save
	 * @param remoteTime the time to validate against, 0 for the current time
	 * @throws PssInternalException
	 */
	public void addLicense(LC lc, long remoteTime) throws PssInternalException {
		/*
		 * validate before saving !!
		 */
		lc.validate(remoteTime);
		// validate overwrites the valid flag, so an earlier setValid does not count here.
		if(!lc.isValid())
			return;
		
		Document doc = lc.toDocument();
		addCacheValidity(doc);
		saveToFile(lc.getKey(), doc);
	}


	/**
	 * adds the cache line - the time in which the cache is created
	 * @param doc
	 * @throws PssInternalException
	 */
	private void addCacheValidity(Document doc) throws PssInternalException {
		// add element within license line
		String today = String.valueOf(new Date().getTime());
		  
		Element main = doc.getRootElement();
		Element date = new Element(ELEMENT_CACHE_CREATE).setText(today);
		
		main.addContent(date);
	}

	/**
	 * checks cache TTL
	 * @param doc
	 * @param ttlDays
	 * @return whether the cache has expired
	 * @throws PssInternalException
	 */
	private boolean cacheExpires (Document doc, int ttlDays) throws PssInternalException {
		Element main = doc.getRootElement();
		String createDateStr = LCUtils.getSubElementText(main, ELEMENT_CACHE_CREATE);
		// The creation time was written by addCacheValidity as epoch milliseconds.
		long constTime = new Long(createDateStr).longValue();
		Date createDate = new Date(constTime);
		
		Date today = new Date();
		if (createDate.after(today)) {
			LCLogger.logFine("license cache corrupted, created in future");
			return false;
		}
		
		// A cache created at time T with ttlDays 1 expires once the clock passes T + 86,400,000.
		Date expires = new Date(createDate.getTime() + CACHE_TTL_FACTOR * ttlDays);
		
		if (expires.before(today))
			return true;
		else
			return false;
	}
	

	private void saveToFile(String filename, Document doc) 
		throws PssInternalException {
		
		try {
			new XmlPrinter(doc).print(getCacheName(filename));
		} catch (Exception e) {
			// Every failure is reported as InfraException, so callers handle a single exception
			// type.
			throw new InfraException(e, "error saving license to cache");
		}
	}

	
	/**
	 * Loads the license from persist file. 
	 * <b>Pay attention</b>: If the cache is missing or expired, the method returns false.
	 * Otherwise it returns true and the given lc is marked valid only if the cached
	 * license validates.
	 * @param lc the LC object to validate, its key identifies the cache file
	 * @param ttlDays time to live (cache validity)
	 * @param remoteTime accessing license with given remoteTime
	 * @return was the cache loaded.
	 * @throws PssInternalException
	 */
	public boolean getData(LC lc, int ttlDays, long remoteTime) throws PssInternalException {
		Document cachedDoc = loadFromCache(lc.getKey());
		if(cachedDoc == null)
			return false;
		
		// cached license object
		LC cached = new LC(cachedDoc);
				
		// An expired cache counts as not loaded, and lc is left untouched.
		if (cacheExpires(cachedDoc, ttlDays))
			return false;

		// validate from cache
		cached.validate(remoteTime);

		// Only the valid flag is copied; lc keeps its own licenses and expiry. A cache that loads
		// but fails validation still returns true.
		if(cached.isValid()) // copy validation
			lc.setValid();
		
		return true;
	}

	
	/**
	 * Loads (if exists) the cache file of the license.
	 * @param filename the license key
	 * @return the cached document, or null if loading failed
	 * @throws PssInternalException
	 */
	private Document loadFromCache(String filename) throws PssInternalException {
		try {
			return new XmlBuilder(getCacheName(filename)).getDocument();
		} catch (PssInternalException e) {
			LCLogger.logFine(e, "cache loading failed - ignoring");
			return null;
		}
	}

	private String getCacheName(String filename) {
		// For example, PATH_PREFIX + "P_1_F_srv" + "_" + cacheKey + ".xml". Without a cacheKey
		// there is no suffix.
		String name = PATH_PREFIX + filename; 
		
		if(cacheKey != null)
			name += "_" + cacheKey;
		
		name += ".xml";
		
		return name;
	}
}
