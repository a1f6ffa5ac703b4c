package com.sydalia.shared.communication;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.infra.communication.services.CacheUpdate;
import com.sydalia.shared.exception.PssInternalException;

/**
 *
 * Utility class for clearing communication caches.
 */
public class CommunicationCache {
	
	/**
	 * Clears all relevant communication files.
	 * 
	 * @throws PssInternalException
	 */
	public static void clearCache() throws PssInternalException {
		
		// A new CacheUpdate is made on each call; nothing is kept between calls.
		CacheUpdate cu = new CacheUpdate();
		cu.updateCommunication(true);
	}
	
	/**
	 * Clears the crypt stream cache.
	 * 
	 * @throws PssInternalException
	 */
	public static void clearCryptCache() throws PssInternalException {
		
		// Delegates to the crypt stream factory's own cache.
		CryptStreamFactory.clearCache();
	}
	
	
}
