/*
 * Ties an RSA key pair to the two files it came from, so the files can be deleted and pairs
 * compared. Equality and hashCode both use getUniqueId, which joins the two file names, so the two
 * stay consistent in hash-based collections.
 */
package com.sydalia.infra.security.core.pool;

import com.sydalia.infra.security.core.rsa.RsaKeysPair;

import java.io.File;

public class PoolKeysPairFiles
{
	//==========
	// MEMBERS
	//==========
	private RsaKeysPair m_keysPair;
	private File m_privateKeyFile;
	private File m_publicKeyFile;	
	
	//==============
	// CONSTRUCTORS
	//==============
	public PoolKeysPairFiles(RsaKeysPair a_keysPair, File a_privateKeyFile, File a_publicKeyFile)
	{
		m_keysPair = a_keysPair;
		m_privateKeyFile = a_privateKeyFile;
		m_publicKeyFile = a_publicKeyFile;
	}
	
	//=============
	// GET METHODS
	//=============
	public RsaKeysPair getKeysPair()
	{
		return m_keysPair;
	}
	
	//==========
	// METHODS
	//==========
	public boolean deleteFiles()
	{
		// The && short-circuits: the public file is only deleted after the private one was, and
		// true means both deletions succeeded.
		if (m_privateKeyFile.delete() && m_publicKeyFile.delete())
		{
			return true;
		}
		return false;
	}	
	
	public boolean equals(Object a_pool)
	{
		if (!(a_pool instanceof PoolKeysPairFiles))
		{
			return false;
		}
		// The cast picks the PoolKeysPairFiles overload below; anything of another type is never
		// equal.
		return equals((PoolKeysPairFiles)a_pool);
	}
	
	private String getUniqueId()
	{
		// Uses names without folders, so "a_priv.rsa" and "a_pub.rsa" give "a_priv.rsa a_pub.rsa"
		// wherever the files live; the key pair itself is not compared.
		return m_privateKeyFile.getName() + " " + m_publicKeyFile.getName();
	}
	
	public boolean equals(PoolKeysPairFiles a_pool)
	{
		String id = getUniqueId();
		String id2 = a_pool.getUniqueId();
		return id.equals(id2);
	}
	
	public int hashCode()
	{
		return getUniqueId().hashCode();
	}
}
