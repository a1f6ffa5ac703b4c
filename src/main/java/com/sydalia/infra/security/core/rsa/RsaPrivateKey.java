/*
 * Private RSA key that signs files and decrypts data by running external tool commands with itself
 * as the key. Decryption takes either hex text and returns the result, or a file and returns the
 * result or writes it to a target file.
 */
package com.sydalia.infra.security.core.rsa;

import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandDecryptFromFile;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandDecryptHex;
import com.sydalia.infra.security.core.tomcrypt.TomCryptCommandSign;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class RsaPrivateKey extends RsaKey 
{
	//=================
	// STATIC MEMBERS
	//=================
	private static final String PRIVATE_INFIX = "_private";
	
	//==============
	// CONSTRUCTORS
	//==============	
	public RsaPrivateKey(File a_rsaPrivateKeyFile) throws PssInternalException
	{
		super(a_rsaPrivateKeyFile);		
	}
	
	//=========
	// METHODS
	//=========
	public void sign(String a_fileName) throws PssInternalException
	{
		// The signature goes to a_fileName plus ".sig", the same name verify in RsaPublicKey
		// reads.
		TomCryptCommandSign command = new TomCryptCommandSign(this, a_fileName, getSignatureFileName(a_fileName));
		command.sign();
	}
	
	public String decrypt(String a_encryptedHexText) throws PssInternalException
	{
		TomCryptCommandDecryptHex command = new TomCryptCommandDecryptHex(this, a_encryptedHexText);
		return command.decrypt();		
	}
	
	public String decrypt(File encryptedTextFile) throws PssInternalException
	{
		// Only the file's path is handed to the command, so the encrypted file is read by the
		// external tool, not here.
		TomCryptCommandDecryptFromFile command = new TomCryptCommandDecryptFromFile(this, encryptedTextFile.getPath());
		return command.decrypt();		
	}
	
	public void decrypt(File encryptedTextFile, String a_targetFileName) throws PssInternalException
	{
		// The result goes to a_targetFileName through the command's -cipher argument instead of
		// being returned.
		TomCryptCommandDecryptFromFile command = new TomCryptCommandDecryptFromFile(this, encryptedTextFile.getPath(), a_targetFileName);
		command.decrypt();		
	}	
	
	public void saveToFile(String a_path, String a_fileNameIdentifier) throws PssInternalException
	{
		// Adds "_private" before the base class adds ".rsa", so identifier "pair" gives
		// "pair_private.rsa".
		super.saveToFile(a_path, a_fileNameIdentifier + PRIVATE_INFIX);
	}	
}
