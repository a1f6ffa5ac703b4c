/*
 * Looks up communication settings by name in a registry cache XML file under the config path, and
 * keeps each result in a static map shared by every instance. A lookup that fails for any reason
 * returns the caller's default, and that default is cached like a real value. Cached entries,
 * defaults included, stay until `clearCache` swaps in a new map.
 */
package com.sydalia.infra.communication.core;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;
import java.util.HashMap;

import org.jdom.Element;

public class CachedParameters {
	/**
	 * The key is the parameter name only, so instances built for different products share the same
	 * cached values.
	 */
	private volatile static HashMap<String, String> m_memoryCache = new HashMap<String, String>();
	private String m_product;

	public CachedParameters(String theProduct){
		this.m_product = theProduct;
	}
	
	public static void clearCache() {
		// Assigns a fresh map rather than emptying the old one; the volatile field lets later
		// lookups see the new map.
		m_memoryCache =  new HashMap<String, String>(); 
	}
	
	public boolean getParmAsBoolean(String name, boolean defaultValue) throws CommunicationException {
		// The default goes in as "true" or "false". Any result other than a case-insensitive
		// "true" yields false, so a registry value of "yes" becomes false.
		String result = getParm(name, new Boolean(defaultValue).toString());
		
		return new Boolean(result);
	}
	

	public String getParm(String name, String defaultValue) throws CommunicationException {
		String value;
		synchronized (CachedParameters.class) {
			value = m_memoryCache.get(name);
		}
		
		// The lock is not held during the registry read, so concurrent misses on one name each
		// read the registry, and the last store wins.
		if (value == null) {
			try {
				value = getParmWorker(name, defaultValue);
			} catch (Exception e){
				throw new CommunicationException("error getting parameter", e);
			}
			
			synchronized (CachedParameters.class) {
				m_memoryCache.put(name, value);
			}
		}
				
		return value;
	}
	
	private String getParmWorker(String name, String defaultValue) throws PssInternalException {
		
		// The main-thread flag is saved, forced to false for the registry read, and restored in
		// the finally block, even when the read fails.
		boolean mainThreadStart = MainThread.isMainThread();
	
		String value;
		
		try {
			String filePath = CommunicationConsts.PATH_CONFIG + File.separator + "registry-cache.xml";
			
			MainThread.setMainThread(false);
			Element settings = QuickRegistry.getTree("/registry/products/infrastructure/communication/settings/", filePath);
			
			// A missing child makes `getChild` return null, and the resulting exception falls
			// through to the default branch.
			value = settings.getChild(name).getText();
		} catch (Exception e) {
			// fall back to the default value
			new CommunicationLogger(m_product).logFine("failed to get parameter (" + name + ") from registry. getting from cache.", e);

			return defaultValue;
		} finally {
			MainThread.setMainThread(mainThreadStart);
		}
		
		return value;
	}

}
