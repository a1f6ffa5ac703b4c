/*
 * Base for RSA keys held as raw bytes, read whole from a file when the key is built. Subclasses
 * reuse the byte buffer to write the key back out, either to an exact name or under a folder with
 * the ".rsa" extension, and to pass it as text through getAsHex. getSignatureFileName gives
 * signing and verification one shared naming rule for signature files.
 */
package com.sydalia.infra.security.core.rsa;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public abstract class RsaKey 
{
	//=================
	// STATIC MEMBERS
	//=================
	private static final String SIGNATURE_FILE_EXTENSION = ".sig";
	protected static final String RSA_FILE_EXTENSION = ".rsa";
	
	//=========
	// MEMBERS
	//=========
	protected byte[] m_keyData;

	//==============
	// CONSTRUCTORS
	//==============	
	public RsaKey(File a_rsaKeyFile) throws PssInternalException
	{
		loadKey(a_rsaKeyFile);
	}

	//===========================
	// METHODS / INTERNAL HELPER
	//===========================
	private void loadKey(File a_rsaKeyFile) throws PssInternalException
	{
		try
		{
			FileInputStream fstream = new FileInputStream(a_rsaKeyFile);
			EnhancedInputStream enhancedInputStream = new EnhancedInputStream(fstream);
			m_keyData = enhancedInputStream.loadToBuffer();
		}
		catch(Exception e)
		{
			InfraException infraException = new InfraException(e,"failed loading key");
			throw infraException;			
		}
	}
	
	//=========
	// METHODS
	//=========
	public String getAsHex() throws PssInternalException
	{
		return EnhancedString.fromHexBytes(m_keyData);
	}	
	
	/**
	 * Writes the bytes to the exact name given, adding no folder or extension; an existing file is
	 * overwritten.
	 */
	public void saveToFile(String a_fileName) throws PssInternalException
	{
		try
		{
			FileOutputStream outputStream = new FileOutputStream(a_fileName);
			outputStream.write(m_keyData);
			outputStream.close();
		}
		catch (Exception e)
		{
			InfraException infraException = new InfraException(e,"failed saving key");
			throw infraException;
		}
	}
	
	/**
	 * Builds path + "/" + identifier + ".rsa", e.g. ("keys", "pair_private") gives
	 * "keys/pair_private.rsa", creates missing parent folders through EnhancedFile, then writes
	 * through the one-argument overload.
	 */
	public void saveToFile(String a_path, String a_fileNameIdentifier) throws PssInternalException
	{
		try
		{
			String fileFullName = a_path + "/" + a_fileNameIdentifier + RSA_FILE_EXTENSION;
			EnhancedFile enhancedFile = new EnhancedFile(fileFullName);
			enhancedFile.createFoldersForFile();
			saveToFile(fileFullName);
		}
		catch (Exception e)
		{
			InfraException infraException = new InfraException(e,"failed saving key");
			throw infraException;
		}
	}
	
	/**
	 * For "data.bin" returns "data.bin.sig".
	 */
	protected String getSignatureFileName(String a_fileName)
	{
		return a_fileName + SIGNATURE_FILE_EXTENSION;
	}
}
