package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.core.rsa.RsaKey;
import com.sydalia.shared.exception.PssInternalException;

/**
 * A tomcrypt command that needs an RSA key: the key is written to the tomcrypt cache folder for
 * the run, its file name handed to setArgs, and the file removed afterwards.
 */
public abstract class TomCryptCommandUsingKey extends TomCryptCommand
{
	//=========
	// MEMBERS
	//=========
	protected RsaKey m_rsaKey;
	protected String m_args;

	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandUsingKey(RsaKey a_rsaKey)
	{
		m_rsaKey = a_rsaKey;
	}

	//===========================
	// METHODS / INTERNAL HELPER
	//===========================
	protected abstract void setArgs(String a_keyFileName) throws PssInternalException;

	protected String getArgs()
	{
		return m_args;
	}

	protected void run() throws PssInternalException
	{
		String keyFileName = TomCryptCache.getInstance().addKeyToCache(m_rsaKey);
		try
		{
			setArgs(keyFileName);
			super.run();
		}
		finally
		{
			TomCryptCache.getInstance().removeKeyFromCache(keyFileName);
		}
	}
}
