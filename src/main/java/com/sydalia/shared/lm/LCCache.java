/*
 * Stores licenses that passed validation as XML files, one per license key, under the
 * infra/licenses folder from CommunicationRootFolder, and reads them back for later checks.
 * addLicense validates the license, stamps the document with its creation time and writes it.
 * getData loads the file, rejects it once it is older than the given number of days, and
 * re-validates it before marking the caller's license valid. A key set by setKey is added to each
 * file name, so it must be set before each access.
 */
package com.sydalia.shared.lm;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;

/**
 * File based cache of validated licenses
 */
class LCCache {
	private final static String ELEMENT_CACHE_CREATE = "cache-create-date";

	// time in miliseconds, one day
	private final static long CACHE_TTL_FACTOR = 1000 * 60 * 60 * 24;
	private final static String PATH_PREFIX = CommunicationRootFolder
			.getFullPath("infra" + File.separator + "licenses" + File.separator);

	// key serves in complex environment WebTier/AppTier in same server and
	// different configurations
	private String cacheKey;

	void setKey(String key) {
		cacheKey = key;
	}

	// validates the license and saves it to the cache if valid
	void addLicense(LC lc, long remoteTime) throws PssInternalException {
		lc.validate(remoteTime);
		if (!lc.isValid())
			return;

		Document doc = lc.toDocument();
		addCacheValidity(doc);

		saveToFile(lc.getKey(), doc);
	}

	private void addCacheValidity(Document doc) throws PssInternalException {
		// Creation time as epoch milliseconds text, read back by cacheExpires.
		String today = String.valueOf((new Date()).getTime());
		Element main = doc.getRootElement();
		Element date = new Element(ELEMENT_CACHE_CREATE).setText(today);
		main.addContent(date);
	}

	private boolean cacheExpires(Document doc, int ttlDays)
			throws PssInternalException {
		Element main = doc.getRootElement();
		String createDateStr = LCUtils.getSubElementText(main,
				ELEMENT_CACHE_CREATE);
		// Non-numeric creation text throws NumberFormatException.
		long constTime = new Long(createDateStr).longValue();
		Date createDate = new Date(constTime);
		Date today = new Date();
		// A creation time in the future is logged and treated as not expired, so the entry is
		// still used.
		if (createDate.after(today)) {
			LCLogger.logFine("license cache corrupted, created in future");
			return false;
		}
		// e.g. an entry created at time T with ttlDays 4 expires at T + 345600000 and counts as
		// expired only once that moment is strictly before now.
		Date expires = new Date(createDate.getTime() + CACHE_TTL_FACTOR
				* ttlDays);

		if (expires.before(today))
			return true;

		return false;
	}

	private void saveToFile(String filename, Document doc)
			throws PssInternalException {

		try {
			new XmlPrinter(doc).print(getCacheName(filename));
		} catch (Exception e) {
			throw new InfraException(e, "error saving license to cache");
		}
	}

	// returns true if a non-expired cache entry exists; marks lc valid if the
	// cached license validates
	boolean getData(LC lc, int ttlDays, long remoteTime)
			throws PssInternalException {
		Document cachedDoc = loadFromCache(lc.getKey());
		if (cachedDoc == null)
			return false;

		// Parsed before the expiry check, so a malformed cached document throws even if it would
		// have expired.
		LC cached = new LC(cachedDoc);
		if (cacheExpires(cachedDoc, ttlDays))
			return false;

		// The cached entry is re-validated against the given time; true is returned for any
		// unexpired entry even when it fails, in which case lc stays invalid while the caller
		// still sees a cache hit.
		cached.validate(remoteTime);
		if (cached.isValid())
			lc.setValid();

		return true;
	}

	private Document loadFromCache(String filename) throws PssInternalException {

		try {
			return new XmlBuilder(getCacheName(filename)).getDocument();
		} catch (PssInternalException e) {
			// A PssInternalException while reading is logged and becomes a cache miss.
			LCLogger.logFine(e, "cache loading failed - ignoring");
		}
		return null;
	}

	private String getCacheName(String filename) {
		// e.g. license key P_I_F_S with cache key W gives the prefix followed by P_I_F_S_W.xml.
		String name = PATH_PREFIX + filename;
		if (cacheKey != null)
			name += "_" + cacheKey;
		name += ".xml";
		return name;
	}
}
