/*
 * Lazily created singleton that keeps a cache folder, relative to the working directory, where
 * keys are written under random names. addKeyToCache returns the file name it wrote, and
 * removeKeyFromCache takes that same name back to delete the file.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaKey;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

import java.io.File;

public class TomCryptCache 
{
	//=================
	// STATIC MEMBERS
	//=================
	private static final String KEY_SUFFIX 				= "_tomcrypt_key.rsa";
	private static final String CACHE_FOLDER 			= "infra/security/rsa/tomcrypt-cache";
	
	//===================
	// SINGLETON MEMBER
	//===================
	private static TomCryptCache m_instance = null;
	
	//==============
	// CONSTRUCTORS
	//==============	
	private TomCryptCache() throws PssInternalException
	{
		createCache();
	}	

	//===========================
	// METHODS / INTERNAL HELPER
	//===========================
	private void createCache() throws PssInternalException
	{
		File cacheDir = new File(CACHE_FOLDER);
		// An existing directory is kept; otherwise mkdirs creates it with any missing parents, and
		// if that fails, for instance because a plain file has the name, error 18005 is thrown.
		if (cacheDir.exists() && cacheDir.isDirectory())
		{
			return;
		}
		if (!cacheDir.mkdirs())
		{
			InfraException infraException = new InfraException(null,"failed creating RSA cache");
			infraException.setErrorNumber(18005);
			throw infraException;				
		}
	}

	//===================
	// SINGLETON METHOD
	//===================	
	public static TomCryptCache getInstance() throws PssInternalException
	{
		if (m_instance == null)
		{
			m_instance = new TomCryptCache();
		}		
		return m_instance;
	}
	
	//=========
	// METHODS
	//=========
	// returns string identifier 
	public String addKeyToCache(RsaKey a_key) throws PssInternalException
	{
		// With random name "r1" the key goes to
		// "infra/security/rsa/tomcrypt-cache/r1_tomcrypt_key.rsa"; the one-argument saveToFile is
		// used, so no infix or second extension is added.
		String fileNamePrefix = EnhancedFile.getRandomName();
		String filePrefixUniqueInCache = fileNamePrefix + KEY_SUFFIX;
		String keyFileName = CACHE_FOLDER + "/" + filePrefixUniqueInCache;
		a_key.saveToFile(keyFileName);
		return keyFileName;
	}
	
	public void removeKeyFromCache(String a_keyFileName) throws PssInternalException
	{
		// Expects the full name returned by addKeyToCache; the result of delete is not checked, so
		// nothing is reported if the file is already gone.
		File keyFile = new File(a_keyFileName);
		keyFile.delete();
	}
}
