/*
 * Runs the tool's makekey action to write a new RSA private and public key file. Key size and
 * whether to lower the process priority come from registry values read in the constructor, each
 * falling back to a default when missing or invalid. generateKeys runs the command and then
 * reports success by checking that both files exist.
 */
package com.sydalia.infra.security.core.tomcrypt;

import com.sydalia.infra.security.SecurityLogger;
import com.sydalia.infra.setup.core.types.os.flavors.OsFlavorUnix;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;

public class TomCryptCommandGenerateRsaKeys extends TomCryptCommand 
{
	//=========
	// MEMBERS
	//=========
	private String m_publicKeyFileName;
	private String m_privateKeyFileName;
	/**
	 * Always one of RSA_KEY_OPTIONAL_SIZE once setKeySize has run, defaulting to
	 * RSA_KEY_DEFAULT_SIZE.
	 */
	private int m_keySize;
	private boolean m_useNice;
	
	//=================
	// STATIC MEMBERS
	//=================
	private static final String RSA_KEY_SIZE 				= "/registry/products/infrastructure/security/settings/rsa/key-size";
	private static final String RSA_COMMAND_USE_NICE 				= "/registry/products/infrastructure/security/settings/rsa/use-nice";
	private static final int RSA_KEY_DEFAULT_SIZE 			= 256;
	private static final int RSA_KEY_OPTIONAL_SIZE []		= new int[] {128, 256, 384, 512};	
	
	//==============
	// CONSTRUCTORS
	//==============
	public TomCryptCommandGenerateRsaKeys(String a_publicKeyFileName, String a_privateKeyFileName)
	{
		// Set before setUseNice, which replaces it with the registry value or sets true again on
		// failure.
		m_useNice = true;
		m_privateKeyFileName = a_privateKeyFileName;
		m_publicKeyFileName = a_publicKeyFileName;
		setKeySize();
		setUseNice();
	}
	
	//===========================
	// METHODS / INTERNAL HELPER
	//===========================	
	private void setKeySize()
	{			
		try
		{
			// A listed value returns at once; e.g. 384 is kept, while 300 logs a warning and falls
			// through to 256. A registry read error also ends at 256.
			m_keySize = QuickRegistry.getValueInt(RSA_KEY_SIZE);
			for (int i = 0; i < RSA_KEY_OPTIONAL_SIZE.length; i++)
			{
				if (RSA_KEY_OPTIONAL_SIZE[i] == m_keySize)
				{
					return;
				}
			}
			SecurityLogger.getLogger().warning("1002051", "Invalid key size " + m_keySize, null);
		}
		catch(PssInternalException e)
		{
			SecurityLogger.getLogger().warning("1002052", e);
		}
		m_keySize = RSA_KEY_DEFAULT_SIZE; 
	}	
	
	
	
	private void setUseNice()
	{
		try
		{
			m_useNice = QuickRegistry.getValueBoolean(RSA_COMMAND_USE_NICE);
		}
		catch(PssInternalException e)
		{
			SecurityLogger.getLogger().fine("Unable to get use nice from registry." , e);
			m_useNice = true; 
		}
	}	
	
	public boolean generateKeys() throws PssInternalException
	{
		// Since run throws on any stderr output, false means the tool wrote no errors yet at least
		// one file is absent.
		run();
		return keysWereCreated();
	}
	
	private boolean keysWereCreated()
	{
		// Only existence is checked, so files already present under these names before the run
		// also count.
		File privateKeyFile = new File(m_privateKeyFileName);
		File publicKeyFile = new File(m_publicKeyFileName);
		if(privateKeyFile.exists() && publicKeyFile.exists())
		{
			return true;
		}
		return false;

	}	
		
	//===========================
	// METHODS / INTERNAL HELPER
	//===========================	
	protected String getArgs()
	{
		// Unlike the other commands, this one passes "-crypt rsa" before the action; the key size
		// goes in as -key-size.
		return "-crypt rsa" + " "
															+ "-action makekey" + " "
															+ "-privfile " + m_privateKeyFileName + " "
															+ "-publfile " + m_publicKeyFileName + " "
															+ "-key-size " + m_keySize;
	}

	protected String getCommandLine() throws PssInternalException
	{
		LocalOsDetails osDetails = new LocalOsDetails();
		String seperator = osDetails.getPathSeparator();
		String commandLine = "." + seperator + "infra" + seperator
																+ "bin" + seperator
																+ "psin_tomcrypt_test" + osDetails.getBinaryExtension();
		// Prefixes "nice " only on a Unix OS flavor with m_useNice set, e.g. "nice
		// ./infra/bin/psin_tomcrypt_test".
		if (osDetails.getOsFlavor() instanceof OsFlavorUnix  && m_useNice)
		{
			commandLine = "nice " + commandLine;		
		}
		return commandLine;
	}	
}
