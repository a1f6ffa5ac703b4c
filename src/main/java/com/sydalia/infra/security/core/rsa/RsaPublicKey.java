/*
 * Public RSA key that encrypts strings or files and verifies signatures by running external tool
 * commands with itself as the key. String encryption returns the tool's result directly, while
 * file encryption takes the tool's hex output, converts it with EnhancedString.toHexBytes and
 * writes those bytes to the caller's output file.
 */
package com.sydalia.infra.security.core.rsa;

import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandEncyrptFileUsingFileKey;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandEncyrptUsingFileKey;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandVerify;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileOutputStream;

public class RsaPublicKey extends RsaKey 
{
	//=================
	// STATIC MEMBERS
	//=================
	private static final String PUBLIC_INFIX = "_public";
	
	//==============
	// CONSTRUCTORS
	//==============	
	public RsaPublicKey(File a_rsaPublicKeyFile) throws PssInternalException
	{
		super(a_rsaPublicKeyFile);
	}
	
	//=========
	// METHODS
	//=========
	public String encrypt(String a_stringToEncrypt) throws PssInternalException
	{
		TomCryptCommandEncyrptUsingFileKey command = new TomCryptCommandEncyrptUsingFileKey(this, a_stringToEncrypt);
		return command.encrypt();
	}
	
	public void encrypt(File a_stringToEncryptInFile, File a_outputFile) throws PssInternalException
	{
		// Only the input file's path reaches the command; the returned text is converted by
		// toHexBytes before saving, so the output file holds the converted bytes rather than the
		// text itself.
		TomCryptCommandEncyrptFileUsingFileKey command = new TomCryptCommandEncyrptFileUsingFileKey(this, a_stringToEncryptInFile.getPath());
		String hex = command.encrypt();
		EnhancedString enhancedString = new EnhancedString(hex);
		byte[] hexBytes = enhancedString.toHexBytes();
		saveEncryptionToFile(a_outputFile, hexBytes);
	}
	
	private void saveEncryptionToFile(File a_outputFile, byte[] hexBytes) throws PssInternalException
	{
		try
		{
			// Overwrites a_outputFile; any write failure is rethrown as InfraException.
			FileOutputStream outputStream = new FileOutputStream(a_outputFile);
			outputStream.write(hexBytes);
			outputStream.close();
		}
		catch (Exception e)
		{
			InfraException infraException = new InfraException(e,"failed saving excryption result");
			throw infraException;				
		}
	}	
	
	public void verify(String a_fileName) throws PssInternalException
	{
		// Expects the signature beside the data as a_fileName plus ".sig", the name sign in
		// RsaPrivateKey writes.
		TomCryptCommandVerify command = new TomCryptCommandVerify(this, a_fileName, getSignatureFileName(a_fileName));
		command.verify();
	}	
	
	public void saveToFile(String a_path, String a_fileNameIdentifier) throws PssInternalException
	{
		// Adds "_public" before ".rsa", so identifier "pair" gives "pair_public.rsa".
		super.saveToFile(a_path, a_fileNameIdentifier + PUBLIC_INFIX);
	}
	

}
