package com.sydalia.infra.security.core.pool;

import com.sydalia.infra.security.core.rsa.RsaKeysPair;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

/**
 * The pool of RSA key pairs generated ahead of time in products/i3fp/security/rsa/pool (files
 * "<id>_pool_private_key.rsa" and "<id>_pool_public_key.rsa"). Each pair is handed out once: its
 * files are deleted when it is taken. An empty pool generates a pair on demand.
 */
public class RsaKeysPool
{
	//=================
	// STATIC MEMBERS
	//=================
	public static final String POOL_FOLDER = "products/i3fp/security/rsa/pool";
	private static final String PRIVATE_SUFFIX = "_pool_private_key.rsa";
	private static final String PUBLIC_SUFFIX = "_pool_public_key.rsa";

	private static RsaKeysPool m_instance = null;

	//==============
	// CONSTRUCTORS
	//==============
	private RsaKeysPool()
	{
	}

	public static synchronized RsaKeysPool getInstance()
	{
		if (m_instance == null)
		{
			m_instance = new RsaKeysPool();
		}
		return m_instance;
	}

	//=========
	// METHODS
	//=========
	public synchronized RsaKeysPair getKeys() throws PssInternalException
	{
		PoolKeysPairFiles pair = takeFromPool();
		if (pair == null)
		{
			if (!RsaKeysPair.generateKeys())
			{
				throw new InfraException(null, "failed generating RSA keys");
			}
			pair = takeFromPool();
			if (pair == null)
			{
				throw new InfraException(null, "no RSA keys in pool " + POOL_FOLDER);
			}
		}
		pair.deleteFiles();
		return pair.getKeysPair();
	}

	/**
	 * The first complete pair in the pool folder, or null.
	 */
	private PoolKeysPairFiles takeFromPool() throws PssInternalException
	{
		File[] files = new File(POOL_FOLDER).listFiles();
		if (files == null)
		{
			return null;
		}
		for (File file : files)
		{
			String name = file.getName();
			if (!name.endsWith(PRIVATE_SUFFIX))
			{
				continue;
			}
			String id = name.substring(0, name.length() - PRIVATE_SUFFIX.length());
			File publicFile = new File(file.getParentFile(), id + PUBLIC_SUFFIX);
			if (publicFile.exists())
			{
				return new PoolKeysPairFiles(new RsaKeysPair(file, publicFile), file, publicFile);
			}
		}
		return null;
	}
}
