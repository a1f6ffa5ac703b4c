/*
 * Holds a matching private and public RSA key, taken either from the shared key pool or loaded
 * from two given files. The static generateKeys methods run the external key generator to create
 * new key files and only report whether both files appeared; they return no pair.
 */
package com.sydalia.infra.security.core.rsa;

import com.sydalia.infra.security.core.pool.RsaKeysPool;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandGenerateRsaKeys;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;
import java.util.Random;

public class RsaKeysPair 
{
	//==========
	// MEMBERS
	//==========
	private RsaPrivateKey m_privateKey;
	private RsaPublicKey m_publiceKey;
	
	//==============
	// CONSTRUCTORS
	//==============
	public RsaKeysPair() throws PssInternalException
	{
		// get keys from pool
		RsaKeysPool pool = RsaKeysPool.getInstance();
		// Copies the key references out of a pair taken from the RsaKeysPool singleton instead of
		// loading or generating keys here.
		RsaKeysPair keysPair = pool.getKeys();
		m_privateKey = keysPair.getPrivateKey();
		m_publiceKey = keysPair.getPublicKey();
	}
	
	public RsaKeysPair(File a_privateKeyFile, File a_publicKeyFile) throws PssInternalException
	{
		m_privateKey = new RsaPrivateKey(a_privateKeyFile);
		m_publiceKey = new RsaPublicKey(a_publicKeyFile);
	}
	/**
	 * Each key's override adds its own infix, so ("keys", "pair") writes "keys/pair_private.rsa"
	 * and "keys/pair_public.rsa" without collision.
	 */
	public void saveToFiles(String a_path, String a_fileNameIdentifier) throws PssInternalException
	{
		m_privateKey.saveToFile(a_path, a_fileNameIdentifier);
		m_publiceKey.saveToFile(a_path, a_fileNameIdentifier);
	}

	//=============
	// GET METHODS
	//=============
	public RsaPrivateKey getPrivateKey()
	{
		return m_privateKey;
	}
	
	public RsaPublicKey getPublicKey()
	{
		return m_publiceKey;
	}
	
	//=========
	// METHODS
	//=========
	public static boolean generateKeys() throws PssInternalException
	{
		// Time plus a random long make the base name; with time 123 and random -45 the private
		// file is "products/i3fp/security/rsa/pool/123_-45_pool_private_key.rsa", a relative path.
		// The random part may be negative.
		String currentTime = Long.toString(System.currentTimeMillis());
		long rand = new Random().nextLong();
		String random = currentTime + "_" + rand;
		String privateKeyFullName = "products/i3fp/security/rsa/pool/" + random + "_pool_private_key" + RsaKey.RSA_FILE_EXTENSION; 
		String publicKeyFullName = "products/i3fp/security/rsa/pool/" + random + "_pool_public_key" + RsaKey.RSA_FILE_EXTENSION; 
		return generateKeys(publicKeyFullName, privateKeyFullName);
	}	

	/**
	 * The public file name comes first here; the result is true only if both files exist after the
	 * generator runs.
	 */
	public static boolean generateKeys(String a_publicKeyFileName, String a_privateKeyFileName) throws PssInternalException
	{
		TomCryptCommandGenerateRsaKeys command = new TomCryptCommandGenerateRsaKeys(a_publicKeyFileName, a_privateKeyFileName);
		return command.generateKeys();
	}	
}
